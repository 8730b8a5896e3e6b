/*
 * Returns the intercepted form of a coroutine continuation when one is available.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

class ContinuationUtilsKt {
    public static <T> Continuation<T> intercepted(Continuation<? super T> continuation) {
        Continuation<T> interceptedContinuation;
        // A null argument fails here, before any cast.
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        ContinuationImpl impl = (ContinuationImpl) ((continuation instanceof ContinuationImpl) ? continuation : null);
        // Uses ContinuationImpl.intercepted() when the continuation is a ContinuationImpl and the
        // result is non-null. Otherwise it returns the continuation itself, cast to
        // Continuation<T>.
        return (impl == null || (interceptedContinuation = (Continuation<T>) impl.intercepted()) == null) ? (Continuation<T>) continuation : interceptedContinuation;
    }
}
