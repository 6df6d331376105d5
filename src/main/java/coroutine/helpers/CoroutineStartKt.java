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
    private final static void resumeAndRethrow(Continuation<?> analytics, Throwable th) {
        analytics.resumeWith(ResultKt.createFailure(th));
        throw CoroutineStartKt.<RuntimeException>sneakyThrow(th);
    }

    public static final void resumeWithException(Continuation analytics, Throwable th) {
        resumeAndRethrow(analytics, th);
    }

    public static final void startCoroutineCatching(Continuation<? super Unit> analytics, Continuation<?> analytics2) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(analytics);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable th) {
            resumeWithException(analytics2, th);
        }
    }

    public static void startCoroutineWithReceiverDefault$default(Function2 function, Object obj, Continuation analytics, Function1 predicate, int i, Object obj2) {
        startCoroutineWithReceiver(function, obj, analytics, (i & 4) != 0 ? null : predicate);
    }

    public static final <R, T> void startCoroutineWithReceiver(Function2<? super R, ? super Continuation<? super T>, ? extends Object> function, R r, Continuation<? super T> analytics, Function1<? super Throwable, Unit> predicate) {
        try {
            Continuation created = IntrinsicsKt.createCoroutineUnintercepted(function, r, analytics);
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(created), Unit.INSTANCE, predicate);
        } catch (Throwable th) {
            resumeWithException(analytics, th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable th) throws E {
        throw (E) th;
    }
}
