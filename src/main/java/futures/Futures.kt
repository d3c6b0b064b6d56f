/*
 * An async transform that maps an input to a future, and a shared future already completed with
 * null.
 */
package futures

import androidx.concurrent.futures.ResolvableFuture
import listenable.ResultFuture

fun interface AsyncTransform {
    fun apply(input: Any?): ResultFuture?
}

object ImmediateFuture {
    /**
     * It is created once and completed at init, so every caller gets the same done future and get
     * never blocks.
     */
    @JvmField val NULL_FUTURE: ResultFuture = ResolvableFuture.create<Any?>().apply { set(null) }
}
