/*
 * Keeps the most recently attached Context and hands it to registered listeners, both when a
 * listener registers and on every later attach. The volatile field and copy-on-write set let
 * registration and notification run on different threads.
 */
package app.context;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHolder {
    /**
     * Copy-on-write, so attachContext iterates over a snapshot, and a listener equal to one
     * already present is not stored twice.
     */
    private final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();
    private volatile Context context;

    /**
     * Add a callback listener that will be called with
     * the attached context immediately (if there is
     * one), and again whenever a new context is attached.
     */
    public final void addListener(final ContextListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.add(listener);
        // A single read of the volatile field means the null check and the callback see the same
        // context even if attachContext or clear runs in between.
        Context currentContext = context;

        if (currentContext != null) {
            listener.onContextAvailable(currentContext);
        }
    }

    public final void clear() {
        // Listeners are not told and stay registered, so they are called again on the next attach.
        context = null;
    }

    /**
     * Attach a new context and notify listeners.
     */
    public final void attachContext(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;

        for (ContextListener listener : listeners) {
            listener.onContextAvailable(context);
        }
    }
}
