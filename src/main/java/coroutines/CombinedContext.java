/*
 * Stores a context as a left-leaning chain: each node adds one element to everything before it,
 * and lookups walk from the newest element back.
 */
package coroutines;

import kotlin.jvm.functions.Function2;

/**
 * A context of two or more elements: the elements of left, then element.
 */
final class CombinedContext implements CoroutineContext {
    private final CoroutineContext left;
    private final Element element;

    CombinedContext(CoroutineContext left, Element element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public Element get(Key key) {
        // Checking element before left lets the newest element answer for its key.
        Element found = element.get(key);
        return found != null ? found : left.get(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        // Folding left first visits the elements from oldest to newest.
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return Element.DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        // Removing element's key returns left; an unchanged left returns this without a new node,
        // and an emptied left leaves element standing alone.
        if (element.get(key) != null) {
            return left;
        }
        CoroutineContext rest = left.minusKey(key);
        if (rest == left) {
            return this;
        }
        return rest == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(rest, element);
    }
}
