/*
 * Runs a suspend block at once on the current thread instead of dispatching it, then hands its
 * outcome to a completion continuation or to a scope coroutine. startCoroutineUndispatched applies
 * the completion context's thread-context elements around the first step. executeInScope passes an
 * immediate result to the scope, then returns it, throws it, or reports suspension.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal fun <R, T> (suspend (R).() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    val probeCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, probeCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        probeCompletion.resumeWithException(e)
        return
    }

    // A result other than COROUTINE_SUSPENDED means the block finished synchronously, so the
    // completion must be resumed here; otherwise the block resumes it later.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        probeCompletion.resume(result as T)
    }
}

internal fun <T, R> executeInScope(scope: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, scope)
    } catch (e: Throwable) {
        // A thrown exception becomes an exceptional completion state, so the scope is still
        // completed through makeCompletingOnce.
        CompletedExceptionally(e)
    }

    if (result !== COROUTINE_SUSPENDED) {
        val state = scope.makeCompletingOnce(result)
        if (state != COMPLETING_WAITING_CHILDREN) {
            // state is either CompletedExceptionally, holding the exception, or the final value
            if (state is CompletedExceptionally) throw state.cause
            // otherwise, the coroutine completed with a value
            return state.unboxState()
        }
    }

    // Reached when the block suspended or children are still running; the scope's final state is
    // delivered later.
    return COROUTINE_SUSPENDED
}
