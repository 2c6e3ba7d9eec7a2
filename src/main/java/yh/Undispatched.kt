/*
 * Starts a suspend block directly on the caller's thread, with no dispatch, and runs it until it
 * first suspends or finishes. A block that returns a value at once resumes completion with that
 * value before the function returns.
 */
@file:JvmName("Undispatched")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package yh

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

fun <R, T> startCoroutineUndispatched(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    // The continuation returned here, not completion itself, is what block receives and what this
    // function resumes.
    val continuation = probeCoroutineCreated(completion)
    val result: Any? = try {
        val context = completion.context
        // The thread context elements of completion's context are installed only for the
        // synchronous start of block. The finally block restores them even if block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            (block as (R, Continuation<T>) -> Any?).invoke(receiver, continuation)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw completes the continuation with failure instead of propagating to
        // the caller.
        continuation.resumeWith(Result.failure(e))
        return
    }
    // COROUTINE_SUSPENDED means block will resume the continuation itself later. Resuming here too
    // would complete it twice.
    if (result === COROUTINE_SUSPENDED) return
    continuation.resumeWith(Result.success(result as T))
}
