/*
 * Coroutine start-up helpers: one wraps a two-argument block as a Continuation that runs it when
 * resumed, the other passes continuations through unchanged.
 */
package intrinsics;

import coroutines.Continuation;
import coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

public final class IntrinsicsKt {

    private IntrinsicsKt() {}

    /**
     * A continuation that, once resumed, invokes the block with the receiver and the completion and
     * resumes the completion with the block's result.
     */
    public static Continuation createCoroutineUnintercepted(final Function2 block, final Object receiver, final Continuation completion) {
        return new Continuation() {
            @Override
            public CoroutineContext getContext() {
                return completion.getContext();
            }

            @Override
            public void resumeWith(Object obj) {
                // The resume value is ignored; the block's return value goes straight to
                // completion, and the block runs again on every resumeWith call.
                completion.resumeWith(block.invoke(receiver, completion));
            }
        };
    }

    /**
     * No continuation interceptor exists in this code, so the continuation is returned as it is.
     */
    public static Continuation intercepted(Continuation continuation) {
        return continuation;
    }
}
