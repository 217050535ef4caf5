package coroutines;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for polymorphic coroutine context keys.
 * It remembers the topmost base key and casts elements with the given
 * safe cast function, which returns null instead of throwing.
 */
public abstract class AbstractCoroutineKey implements CoroutineContext.Key {
    private final CoroutineContext.Key topmostKey;
    private final Function1 safeCast;

    public AbstractCoroutineKey(CoroutineContext.Key baseKey, Function1 safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Chained keys collapse to the root: a key built on another AbstractCoroutineKey stores
        // that key's topmost key, never the intermediate one.
        this.topmostKey = baseKey instanceof AbstractCoroutineKey ?
                ((AbstractCoroutineKey) baseKey).topmostKey :
                baseKey;
    }

    public final boolean isSubKeyOf(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // True only for this key or its topmost base. An intermediate base key between them gives
        // false.
        return key == this || this.topmostKey == key;
    }

    public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // The result is cast without a check, so safeCast must return an Element or null, or this
        // throws ClassCastException.
        return (CoroutineContext.Element) safeCast.invoke(element);
    }
}
