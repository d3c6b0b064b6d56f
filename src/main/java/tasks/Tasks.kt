/*
 * A finished task and three listener shapes: completion gets the task, success gets the value, and
 * failure gets the exception.
 */
package tasks

/** A finished task: its result, or the exception it failed with. */
class PendingTask(val result: Any?, val exception: Exception?) {
    /**
     * Success depends only on a null exception, so a null result still counts as success.
     */
    val isSuccessful get() = exception == null
}

fun interface CompletionListener {
    fun onComplete(task: PendingTask)
}

fun interface SuccessListener {
    fun invokeWith(value: Any?)
}

fun interface FailureListener {
    fun onError(error: Exception)
}
