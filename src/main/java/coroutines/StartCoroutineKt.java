/*
 * Starts a suspendable two-argument block at once: it builds the coroutine from block, receiver
 * and completion, passes it through intercepted, and resumes it with a successful Unit result so
 * that block begins running.
 */
package coroutines;

import runtime.Result;

import kotlin.Unit;

import intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public abstract class StartCoroutineKt {

    /**
     * Starts this coroutine with the given [receiver] and [completion] as its continuation.
     */
    public static final void startCoroutine(Function2 block, Object receiver, Continuation completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion)).resumeWith(Result.a(Unit.INSTANCE));
    }
}
