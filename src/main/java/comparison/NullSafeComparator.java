package comparison;

/**
 * Handle equal/null comparisons of Comparable objects before
 * calling {@link Comparable#compareTo(Object)}.
 */
 abstract class NullSafeComparator {

    static public int compare(Comparable object1, Comparable object2) {
        // Covers the same instance and also both-null, so neither null branch below ever sees two
        // nulls.
        if (object1 == object2) {
            return 0;
        }
        if (object1 == null) {
            return -1;
        }
        if (object2 == null) {
            return 1;
        }
        return object1.compareTo(object2);
    }
}
