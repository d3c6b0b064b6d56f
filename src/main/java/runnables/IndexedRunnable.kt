/*
 * Completes a completer with the fetcher's availability, read when the task runs rather than when
 * it was made, so the future sees any change made before the executor gets to it.
 */
package runnables

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.transport.dispatch.AvailabilityFetcher

/** Kind 6: sets the fetcher's current availability on the completer. */
class IndexedRunnable(private val kind: Int, private val fetcher: AvailabilityFetcher, private val completer: Completer<Any?>) : Runnable {
    override fun run() {
        completer.set(fetcher.availability)
    }
}
