package coroutines;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Class implementing `element` part of the coroutine context.
 * It stores the [key] and delegates [fold], [get], [plus] and [minusKey]
 * to the default implementations of [CoroutineContext.Element].
 */
public abstract class AbstractCoroutineElement implements CoroutineContext.Element {
    /**
     * Non-null, checked in the constructor, and returned unchanged by getKey.
     */
    private final CoroutineContext.Key key;

    public AbstractCoroutineElement(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public CoroutineContext.Key getKey() {
        return key;
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        // fold, get, plus and minusKey all pass this element to Element.DefaultImpls, so a
        // subclass only has to supply its key.
        return Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return Element.DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return Element.DefaultImpls.minusKey(this, key);
    }
}
