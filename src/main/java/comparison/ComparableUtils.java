package comparison;

/**
 * Helper class used to make common comparisons handled
 * properly.
 */
public abstract class ComparableUtils extends NullSafeComparator {

    /** Utility method to handle null comparisons side-step the NPE if any of the arguments are
     * null.
     * <p>
     * @return
     * <li> 0 if the two objects are equal,
     * <li> -1 if object1 is null and object2 is not,
     * <li> 1 if object1 is not null and object2 is null,
     * <li> object1.compareTo(object2) otherwise
     */
    public static int compare(final Comparable object1, final Comparable object2) {
        // Nulls order before any non-null value, and two nulls count as equal, so the result is
        // never a NullPointerException from this method.
        return NullSafeComparator.compare(object1, object2);
    }
}
