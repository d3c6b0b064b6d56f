/*
 * Plain types passed between the dispatch callbacks: an event sink, a preview-surface provider, a
 * preview request, an upload request and a metrics builder. The preview request records the
 * surface it was given and turns one later release into a single run of the caller's listener on
 * the caller's executor. The upload request pairs a URL, an API key and a batch. MetricsBuilder
 * collects the fields of a ClientMetrics until build.
 */
package app.transport.dispatch

import android.util.Size
import android.view.Surface
import metrics.ClientMetrics
import model.LogBatch
import java.net.URL
import java.util.concurrent.Executor

fun interface EventSink {
    fun forwardEvent(event: SinkEvent)
}

class SinkEvent

fun interface PreviewSurfaceProvider {
    fun onSurfaceRequest(surfaceRequest: PreviewRequest)
}

/** A camera preview's request for a surface of [resolution]. */
class PreviewRequest(val resolution: Size) {
    /**
     * Set by provideSurface; the preview test expects it to be the producer's surface.
     */
    var surface: Surface? = null
    private var release: Runnable? = null

    fun provideSurface(surface: Surface, executor: Executor, listener: Runnable) {
        this.surface = surface
        // The listener does not run here. Wrapping it defers it to release, and going through
        // executor runs it there rather than on the thread that calls release.
        release = Runnable { executor.execute(listener) }
    }

    /** The surface is no longer used: the listener runs on its executor, once. */
    fun release() {
        release?.run()
        // Clearing the wrapper makes repeated release calls do nothing; a new provideSurface arms
        // it again.
        release = null
    }
}

class PendingRequest(val url: URL, val apiKey: String?, val payload: LogBatch?)

class MetricsBuilder {
    var window: ClientMetrics.TimeWindow? = null
    var logSourceMetrics: List<ClientMetrics.LogSourceMetrics> = ArrayList()
    var globalMetrics: Long? = null
    /**
     * Stays empty until filled; CursorReader sets it to the app's package name.
     */
    var appNamespace = ""

    fun build() = ClientMetrics(window, logSourceMetrics, globalMetrics, appNamespace)
}
