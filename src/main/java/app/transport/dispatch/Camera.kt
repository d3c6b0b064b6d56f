/*
 * Camera helpers that SwitchingCallback drives. CameraRuntime bundles a device manager, a
 * repository and an executor. The fetcher's future completes with whatever availability holds when
 * its task runs. TaskRunnable either completes a completer, or takes a released camera out of the
 * repository and completes the shared deinit future once none remain. ImageReaderHandler passes
 * each acquired image to a consumer, closes it and lowers a pending count. The repository's lock
 * guards its releasing set and its deinit fields together.
 */
package app.transport.dispatch

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import callbacks.ValueCallback
import core.CameraRepository
import core.ImageSource
import devices.CameraDeviceManager
import listenable.ResultFuture
import runnables.IndexedRunnable
import util.FutureAdapters
import java.util.concurrent.Executor

typealias CameraImage = android.media.Image

class CameraRuntime(val deviceManager: CameraDeviceManager, val repository: CameraRepository, val executor: Executor)

class AvailabilityFetcher(val executor: Executor, @Volatile var availability: Any?) {
    /**
     * The future's resolver is a SwitchingCallback over this fetcher. The test shows the fetch
     * posts one task to executor and stays pending until that task runs. The value is read from
     * the volatile field only then.
     */
    fun fetchData(): ResultFuture = FutureAdapters.getFuture(SwitchingCallback(this, 20))
}

/** Kind 1 completes the completer [arg]; kind 7 takes camera [arg] off the repository's releasing set. */
class TaskRunnable(private val kind: Int, private val owner: Any?, private val arg: Any?) : Runnable {
    override fun run() {
        // Kind 1 only completes the completer with null and never touches a repository; every
        // other kind casts owner to a CameraRepository.
        if (kind == 1) {
            (arg as Completer<Any?>).set(null)
            return
        }
        val repository = owner as CameraRepository
        // The removal, the emptiness check and the clearing of the deinit fields happen under one
        // lock. No other thread can then see an empty set while a completer is still pending.
        synchronized(repository.lock) {
            repository.releasingCameras.remove(arg)
            // Only the last camera to finish completes the deinit future. Clearing both fields
            // lets a later shutdown start fresh: the test expects deinitFuture to be null
            // afterwards and a second shutdown to be done at once.
            if (repository.releasingCameras.isEmpty()) {
                repository.deinitCompleter?.set(null)
                repository.deinitCompleter = null
                repository.deinitFuture = null
            }
        }
    }
}

/** Hands each image to [consumer], then closes it. */
class ImageReaderHandler(private val consumer: ValueCallback) {
    val lock = Any()
    /**
     * processImage lowers this once per call, even when no image was available. The test expects
     * it to read 1 while the consumer runs and 0 afterwards.
     */
    var pendingImages = 0

    fun processImage(image: ImageSource) {
        // acquireNextImage may return null when nothing is queued, and then the consumer is
        // skipped. use closes the image whether the consumer returns or throws.
        image.acquireNextImage()?.use { consumer.invoke(it) }
        synchronized(lock) { pendingImages-- }
    }
}
