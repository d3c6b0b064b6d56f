// Stand-in for the camera hardware (a device is not rebuilt): a camera whose release completes when it is
// told, and a device manager that only records its shutdown.
package devices

import androidx.concurrent.futures.ResolvableFuture
import core.CameraHandle

class StandInCamera : CameraHandle {
    private val released = ResolvableFuture.create<Any?>()

    override fun release() = released

    fun finishRelease() = released.set(null)
}

class CameraDeviceManager {
    var isShutdown = false

    fun shutdown() {
        isShutdown = true
    }
}
