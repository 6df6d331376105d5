package coroutine.helpers;

import continuation.Analytics;

import functions.Function2;
import functions.Predicate;

import intercept.Intercepts;

import kotlinx.coroutines.internal.f_2;

import results.Empty;
import results.Outcome;
import results.OutcomeFailures;

public final class CoroutineStartKt {
    // Resumes the continuation with the failure, then rethrows it unchecked
    private final static void resumeAndRethrow(Analytics<?> analytics, Throwable th) {
        analytics.resumeWith(Outcome.wrap(OutcomeFailures.create(th)));
        throw CoroutineStartKt.<RuntimeException>sneakyThrow(th);
    }

    public static final void resumeWithException(Analytics analytics, Throwable th) {
        resumeAndRethrow(analytics, th);
    }

    public static final void startCoroutineCatching(Analytics<? super Empty> analytics, Analytics<?> analytics2) {
        try {
            Analytics intercepted = Intercepts.intercepted(analytics);
            f_2.c(intercepted, Outcome.wrap(Empty.INSTANCE), null, 2, null);
        } catch (Throwable th) {
            resumeWithException(analytics2, th);
        }
    }

    public static void startCoroutineWithReceiverDefault$default(Function2 function, Object obj, Analytics analytics, Predicate predicate, int i, Object obj2) {
        startCoroutineWithReceiver(function, obj, analytics, (i & 4) != 0 ? null : predicate);
    }

    public static final <R, T> void startCoroutineWithReceiver(Function2<? super R, ? super Analytics<? super T>, ? extends Object> function, R r, Analytics<? super T> analytics, Predicate<? super Throwable, Empty> predicate) {
        try {
            Analytics created = Intercepts.create(function, r, analytics);
            f_2.b(Intercepts.intercepted(created), Outcome.wrap(Empty.INSTANCE), predicate);
        } catch (Throwable th) {
            resumeWithException(analytics, th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable th) throws E {
        throw (E) th;
    }
}
