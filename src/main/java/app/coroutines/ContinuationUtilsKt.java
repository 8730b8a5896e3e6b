package app.coroutines;

import y1.g_2;

class ContinuationUtilsKt {
    public static <T> p1.d_2<T> intercepted(p1.d_2<? super T> continuation) {
        p1.d_2<T> interceptedContinuation;
        g_2.e(continuation, "<this>");
        r1.c_2 impl = (r1.c_2) ((continuation instanceof r1.c_2) ? continuation : null);
        return (impl == null || (interceptedContinuation = (p1.d_2<T>) impl.e()) == null) ? (p1.d_2<T>) continuation : interceptedContinuation;
    }
}
