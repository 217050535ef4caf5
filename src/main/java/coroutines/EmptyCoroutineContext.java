/*
 * Singleton coroutine context with no elements, where every operation gives the neutral result.
 */
package coroutines;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/**
 * An empty coroutine context.
 */
public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    /** The singleton instance representing an empty context. */
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    private EmptyCoroutineContext() {}

    /** A deserialized copy resolves to INSTANCE. */
    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public int hashCode() {
        // Every copy resolves to INSTANCE, so a constant hash is enough.
        return 0;
    }

    @Override
    public Element get(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Nothing is stored, so each key lookup finds no element.
        return null;
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        // With no elements to visit, fold returns initial unchanged.
        return initial;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Empty is the identity for plus: the sum is just the other context.
        return context;
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // There is nothing to remove, so the same instance comes back.
        return this;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
