/*
 * Camera2 capture helpers. RequestCompleteListener's future is built by a SwitchingCallback that
 * stores the completer, and it completes with the result of the first finished capture. ZslControl
 * owns a bounded, synchronized ring of recent images that closes what it evicts.
 */
package camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.transport.dispatch.CameraImage
import app.transport.dispatch.SwitchingCallback
import util.FutureAdapters

/** A capture callback whose [future] completes when the capture completes. */
class RequestCompleteListener : CameraCaptureSession.CaptureCallback() {
    /**
     * onCaptureCompleted needs this to be set; while it is still null, the !! throws.
     */
    var completer: Completer<Any?>? = null
    val future = FutureAdapters.getFuture(SwitchingCallback(this, 1))

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        // A completer only takes its first value, so later captures do not change what the future
        // holds.
        completer!!.set(result)
    }
}

class ZslControl(capacity: Int) {
    val imageBuffer = ImageRingBuffer(capacity)

    /** Keeps the newest [capacity] images, closing the oldest when full. */
    class ImageRingBuffer(private val capacity: Int) {
        val images = ArrayDeque<CameraImage>()

        // @Synchronized makes the size check, the eviction and the add one step, so two concurrent
        // enqueues cannot both evict or overshoot capacity.
        @Synchronized
        fun enqueue(image: CameraImage) {
            // With capacity 2 and two images held, a third closes and drops the oldest first.
            // Capacity must be at least 1: with 0, removeFirst runs on an empty deque and throws.
            if (images.size >= capacity) images.removeFirst().close()
            images.addLast(image)
        }
    }
}
