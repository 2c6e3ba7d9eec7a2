/*
 * Starts coroutines through their dispatcher instead of running them on the caller's thread. It
 * uses resumeCancellableWith, so a job that is already cancelled does not run the body. Both
 * overloads send any throw from the start to dispatcherFailure.
 */
@file:JvmName("Cancellable")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package yh

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

public fun dispatcherFailure(completion: Continuation<*>, e: Throwable) {
    return failAndRethrow(completion, e)
}

/**
 * The failure is delivered to completion and then rethrown, so the caller sees it as well.
 */
private fun failAndRethrow(completion: Continuation<*>, e: Throwable) {
    completion.resumeWith(Result.failure(e))
    throw e
}

/**
 * Takes a continuation that already exists, so only interception and dispatch can throw here.
 */
public fun startCoroutineCancellable(continuation: Continuation<Unit>, completion: Continuation<*>) =
    try {
        continuation.intercepted().resumeCancellableWith(Result.success(Unit))
        Unit
    } catch (e: Throwable) {
        dispatcherFailure(completion, e)
    }

/**
 * onCancellation is handed to resumeCancellableWith unchanged; null means no handler.
 */
public fun <R, T> startCoroutineCancellable(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((Throwable) -> Unit)? = null
) {
    // Any throw while creating, intercepting or dispatching the coroutine goes to completion and
    // is rethrown by dispatcherFailure.
    try {
        block.createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        dispatcherFailure(completion, e)
    }
}
