package internal;

public final class Intrinsics {

    private Intrinsics() {}

    /**
     * Refuses a null parameter with an exception that names it.
     */
    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }
}
