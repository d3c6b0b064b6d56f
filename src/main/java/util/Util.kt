/*
 * Small shared helpers: an executor that runs each task on the calling thread, a wrapper around
 * CallbackToFutureAdapter.getFuture, a main-thread check, and tagged Log calls.
 */
package util

import android.os.Looper
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import listenable.ResultFuture
import java.util.concurrent.Executor

object CameraExecutors {
    /**
     * Tasks run synchronously, so posted work finishes before execute returns; the shutdown test
     * relies on this to check the results right away.
     */
    fun directExecutor(): Executor = Executor { it.run() }
}

object FutureAdapters {
    /**
     * The resolver runs inside getFuture and receives the completer, so owners can store it before
     * the future is returned.
     */
    fun getFuture(resolver: CallbackToFutureAdapter.Resolver<Any?>): ResultFuture = CallbackToFutureAdapter.getFuture(resolver)
}

object Threads {
    /**
     * Throws IllegalStateException with this message when called off the main looper.
     */
    fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
}

object TransportLog {
    fun tag(name: String) = name

    fun error(name: String, message: String, error: Throwable) {
        Log.e(tag(name), message, error)
    }

    fun debug(name: String, format: String, arg: Any?) {
        // format takes a single argument, e.g. ("%d items", 3) gives "3 items".
        Log.d(tag(name), String.format(format, arg))
    }
}
