/*
 * Starts coroutines through their dispatcher with cancellable resumption and routes any exception
 * thrown during startup into a completion continuation. Both start methods intercept the
 * continuation and resume it with Unit. On failure they pass the throwable to resumeWithException,
 * which fails the completion and then rethrows, so the caller still sees the exception after the
 * completion has been notified.
 */
package coroutine.helpers;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.Unit;
import kotlin.ResultKt;

public final class CoroutineStartKt {
    // Resumes the continuation with the failure, then rethrows it unchecked
    private final static void resumeAndRethrow(Continuation<?> completion, Throwable th) {
        completion.resumeWith(ResultKt.createFailure(th));
        // The throw keyword only satisfies the compiler, because sneakyThrow throws itself, so
        // this line never completes normally.
        throw CoroutineStartKt.<RuntimeException>sneakyThrow(th);
    }

    public static final void resumeWithException(Continuation completion, Throwable th) {
        resumeAndRethrow(completion, th);
    }

    public static final void startCoroutineCatching(Continuation<? super Unit> continuation, Continuation<?> fatalCompletion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable th) {
            resumeWithException(fatalCompletion, th);
        }
    }

    /**
     * Bit 4 of mask marks onCancellation as omitted: mask 4 passes null, and mask 0 passes the
     * given handler through.
     */
    public static void startCoroutineWithReceiverDefault$default(Function2 function, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object obj2) {
        startCoroutineWithReceiver(function, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    public static final <R, T> void startCoroutineWithReceiver(Function2<? super R, ? super Continuation<? super T>, ? extends Object> function, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            Continuation created = IntrinsicsKt.createCoroutineUnintercepted(function, receiver, completion);
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(created), Unit.INSTANCE, onCancellation);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable th) throws E {
        throw (E) th;
    }
}
