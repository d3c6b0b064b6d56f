/*
 * Callbacks used around the preview: one for error messages, one for results, an owner marker, and
 * ProducerCallback. ProducerCallback ties a preview request to a texture producer's cleanup.
 */
package preview

import app.transport.dispatch.PreviewRequest
import io.flutter.view.TextureRegistry

fun interface ErrorCallback {
    fun invoke(message: String)
}

fun interface ResultCallback {
    fun invoke(value: Any?)
}

class PreviewOwner

/** Tells the request that its surface is no longer used once Flutter cleans the surface up. */
class ProducerCallback(private val request: PreviewRequest) : TextureRegistry.SurfaceProducer.Callback {
    /**
     * The first cleanup posts the request's listener once; later cleanups do nothing, because
     * release clears the listener.
     */
    override fun onSurfaceCleanup() = request.release()
}
