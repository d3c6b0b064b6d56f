// Stand-in for the Flutter Firebase core plugin (not served by a registry): replies to the plugin's
// result with a task's outcome.
package io.flutter.plugins.firebase.core

import tasks.PendingTask

class GeneratedAndroidFirebaseCore {
    interface VoidResult {
        fun success()

        fun error(error: Throwable)
    }

    interface Result {
        fun success(result: Any?)

        fun error(error: Throwable)
    }
}

object FlutterFirebaseCorePlugin {
    @JvmStatic
    fun replyVoid(result: GeneratedAndroidFirebaseCore.VoidResult, task: PendingTask) =
        if (task.isSuccessful) result.success() else result.error(task.exception!!)

    @JvmStatic
    fun replyValue(result: GeneratedAndroidFirebaseCore.Result, task: PendingTask) =
        if (task.isSuccessful) result.success(task.result) else result.error(task.exception!!)
}
