/*
 * Starts or resumes coroutines through their interceptor with cancellable resumption. If that
 * throws, the failure is delivered to the given continuation and also rethrown to the caller.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.internal.resumeCancellableWith

internal fun resumeUnit(cont: Continuation<Unit>, caller: Continuation<*>) {
    try {
        cont.intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        caller.failContinuation(e)
    }
}

/**
 * The coroutine is created unintercepted and then wrapped by the context's interceptor, so even
 * its first step is dispatched.
 */
internal fun <R, T> (suspend (R).() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>,
    onCancellation:((cause:Throwable) -> Unit)? = null,
) {
    try {
        createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit),onCancellation)
    } catch (e: Throwable) {
        completion.failContinuation(e)
    }
}

/**
 * The continuation is completed with the exception before the throw reaches the caller.
 */
private fun Continuation<*>.failContinuation(exception: Throwable) {
    resumeWithException(exception)
    // Rethrow so the caller sees the failure as well
    throw exception
}
