/*
 * Core types for cameras and the event store: an ImageReader listener adapter, a camera handle
 * with an asynchronous release, and the repository of open and releasing cameras with its shutdown
 * future. There is also the HTTP result shape, and CursorReader, which turns drop-count rows into
 * ClientMetrics. CursorReader first merges the cursor rows into its map, then reads the window
 * start and the database size from the store, then fills the builder and builds.
 */
package core

import android.database.Cursor
import android.database.DatabaseUtils
import android.media.ImageReader
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.transport.dispatch.MetricsBuilder
import listenable.ResultFuture
import metrics.ClientMetrics
import metrics.DropReason
import persistence.EventStore
import java.net.URL

typealias ImageSource = ImageReader

/** The platform's image listener, handing the reader on to [onImageReady]. */
fun interface ImageAvailableListener : ImageReader.OnImageAvailableListener {
    fun onImageReady(image: ImageSource)

    /**
     * Passes on the reader itself rather than an image, so the receiver decides whether to acquire
     * one.
     */
    override fun onImageAvailable(reader: ImageReader) = onImageReady(reader)
}

interface CameraHandle {
    /**
     * Release finishes later; until then the repository keeps the camera in releasingCameras.
     */
    fun release(): ResultFuture
}

class CameraRepository {
    /**
     * Guards releasingCameras and both deinit fields together; TaskRunnable takes it each time a
     * release finishes.
     */
    val lock = Any()
    val cameras = LinkedHashMap<String, CameraHandle>()
    val releasingCameras = HashSet<CameraHandle>()
    /**
     * Set while a shutdown waits for releases, and cleared together with deinitCompleter when the
     * last release finishes.
     */
    var deinitFuture: ResultFuture? = null
    var deinitCompleter: Completer<Any?>? = null
}

/**
 * The upload test expects 200 with the server's nextRequestWaitMillis on success, the Location URL
 * on a 302, and a wait of 0 for 404 or a failed connection, which gives 500.
 */
data class HttpResponse(val code: Int, val redirect: URL?, val nextRequestWaitMillis: Long)

/** Kind 4: reads rows of (log_source, reason, events_dropped_count) into the client metrics. */
class CursorReader(
    private val store: EventStore,
    private val counts: MutableMap<String, MutableMap<DropReason, Long>>,
    private val builder: MetricsBuilder,
    private val kind: Int,
) : (Cursor) -> Any? {
    override fun invoke(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            // Each row is (log_source, reason number, count) and is merged into the map passed in.
            // A new reason adds to the source's map; a repeated pair overwrites.
            // DropReason.forNumber throws on an unknown number.
            counts.getOrPut(cursor.getString(0)) { HashMap() }[DropReason.forNumber(cursor.getInt(1))] = cursor.getLong(2)
        }
        val database = store.openDatabase()
        // The window starts at the stored last upload time and ends at the clock's now. On a fresh
        // database the start is the creation time, e.g. 1_000_000 to 1_500_000 in the test.
        val start = DatabaseUtils.longForQuery(database, "SELECT last_metrics_upload_ms FROM global_log_event_state", null)
        builder.window = ClientMetrics.TimeWindow(start, store.clock.time())
        builder.logSourceMetrics = counts.map { ClientMetrics.LogSourceMetrics(it.key, it.value) }
        // Database size in bytes is the page size times the page count, e.g. 5 pages of 4096 bytes
        // give 20480.
        builder.globalMetrics = database.pageSize * DatabaseUtils.longForQuery(database, "PRAGMA page_count", null)
        builder.appNamespace = store.context.packageName
        return builder.build()
    }
}
