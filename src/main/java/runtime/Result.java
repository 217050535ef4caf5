/*
 * Results need no wrapper here: a success is passed on as its bare value.
 */
package runtime;

/**
 * The value a continuation is resumed with.
 */
public final class Result {

    private Result() {}

    /**
     * The successful result with the given value, which stands for itself.
     */
    public static Object a(Object value) {
        return value;
    }
}
