/*
 * Two owners of futures built by SwitchingCallback. Each stores its completer while its future is
 * made. A later set or close completes that future, with a value or with null.
 */
package processing

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.transport.dispatch.SwitchingCallback
import util.FutureAdapters

class SettableResult {
    var completer: Completer<Any?>? = null
    val future = FutureAdapters.getFuture(SwitchingCallback(this, 6))

    /**
     * The !! throws if no completer was stored. Once the future is complete, a second set leaves
     * its value unchanged.
     */
    fun set(value: Any?) = completer!!.set(value)
}

class SurfaceOutputHandle {
    var closeCompleter: Completer<Any?>? = null
    val closeFuture = FutureAdapters.getFuture(SwitchingCallback(this, 7))

    fun close() = closeCompleter!!.set(null)
}
