/*
 * Immutable set of elements keyed by Key, built from single Elements, CombinedContext chains and
 * EmptyCoroutineContext. plus merges by folding the added context into this one, minusKey drops
 * one element, and DefaultImpls gives an Element the single-element form of each operation.
 */
package coroutines;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/**
 * An indexed set of elements, each with its own key.
 */
public interface CoroutineContext {
    Element get(Key key);

    Object fold(Object initial, Function2 operation);

    CoroutineContext plus(CoroutineContext context);

    CoroutineContext minusKey(Key key);

    /**
     * Keys are compared with ==, so every element of one kind must return the same Key instance.
     */
    interface Key {
    }

    /**
     * An element is itself a context that holds only that element.
     */
    interface Element extends CoroutineContext {
        Key getKey();

        final class DefaultImpls {

            private DefaultImpls() {}

            public static Element get(Element element, Key key) {
                Intrinsics.checkNotNullParameter(key, "key");
                return element.getKey() == key ? element : null;
            }

            public static Object fold(Element element, Object initial, Function2 operation) {
                Intrinsics.checkNotNullParameter(operation, "operation");
                return operation.invoke(initial, element);
            }

            /**
             * Adds each element of context to this one; an element replaces one with the same key.
             */
            public static CoroutineContext plus(CoroutineContext self, CoroutineContext context) {
                Intrinsics.checkNotNullParameter(context, "context");
                // Adding the empty context changes nothing.
                if (context == EmptyCoroutineContext.INSTANCE) {
                    return self;
                }
                // Starts from self and, for each added element, removes its key and then appends
                // it: {A, B} plus {B2} gives minusKey(B) = A, then CombinedContext(A, B2).
                return (CoroutineContext) context.fold(self, (sum, added) -> {
                    CoroutineContext rest = ((CoroutineContext) sum).minusKey(((Element) added).getKey());
                    // When the removal leaves nothing, the added element stands alone instead of
                    // in a chain.
                    return rest == EmptyCoroutineContext.INSTANCE ? added : new CombinedContext(rest, (Element) added);
                });
            }

            public static CoroutineContext minusKey(Element element, Key key) {
                Intrinsics.checkNotNullParameter(key, "key");
                // Removing its own key leaves the empty context.
                return element.getKey() == key ? EmptyCoroutineContext.INSTANCE : element;
            }
        }
    }
}
