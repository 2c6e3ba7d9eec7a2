// Stand-in for Google Play services' Task API (Task, its listeners, RuntimeExecutionException):
// a task completes once, with a result or an exception; every listener, whether added before or
// after completion, is called once on the main thread (posted to the main looper).
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/** Thrown by [Task.result] when the task failed; its cause is the task's exception. */
class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

/**
 * Cannot be cancelled, unlike Play services' Task, and there is no isCanceled or cancel listener.
 * Completed tasks come from the internal forResult and forException, where the library uses
 * Tasks.forResult and Tasks.forException.
 */
class Task<TResult> internal constructor() {
    private val lock = Any()
    private var completed = false
    private var value: TResult? = null
    private var failure: Exception? = null
    private val pending = ArrayList<() -> Unit>()

    val isComplete: Boolean
        get() = synchronized(lock) { completed }

    val isSuccessful: Boolean
        get() = synchronized(lock) { completed && failure == null }

    /** The result; throws IllegalStateException before completion, RuntimeExecutionException on failure. */
    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = synchronized(lock) {
            check(completed) { "Task is not yet complete" }
            failure?.let { throw RuntimeExecutionException(it) }
            value as TResult
        }

    /** The exception the task failed with; null while running or after success. */
    val exception: Exception?
        get() = synchronized(lock) { failure }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> =
        whenDone { listener.onComplete(this) }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> =
        whenDone { if (failure == null) (listener as OnSuccessListener<TResult>).onSuccess(value as TResult) }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> =
        whenDone { failure?.let { listener.onFailure(it) } }

    internal fun setResult(result: TResult) = complete(result, null)

    internal fun setException(e: Exception) = complete(null, e)

    private fun complete(result: TResult?, e: Exception?) {
        val toRun: List<() -> Unit>
        synchronized(lock) {
            check(!completed) { "Task is already complete" }
            completed = true
            value = result
            failure = e
            toRun = ArrayList(pending)
            pending.clear()
        }
        toRun.forEach { post(it) }
    }

    private fun whenDone(call: () -> Unit): Task<TResult> {
        val now = synchronized(lock) {
            if (!completed) pending.add(call)
            completed
        }
        if (now) post(call)
        return this
    }

    private fun post(call: () -> Unit) {
        Handler(Looper.getMainLooper()).post { call() }
    }

    internal companion object {
        fun <T> forResult(result: T): Task<T> = Task<T>().apply { setResult(result) }

        fun <T> forException(e: Exception): Task<T> = Task<T>().apply { setException(e) }
    }
}
