/*
 * Routes many unrelated callback interfaces through one class, with the integer kind choosing
 * which branch runs and target being cast to whatever type that branch needs. Camera image
 * arrival, event-store database jobs, log upload over HTTP, committing IME content, task
 * completion, future completer hookup and preview surface delivery all pass through here. Some
 * methods switch on kind and send unmatched kinds to an else branch, while others ignore kind
 * entirely. The only state is the immutable target/kind pair, so a kind paired with a target of
 * the wrong type fails with a ClassCastException at the cast.
 */
package app.transport.dispatch

import util.CameraExecutors
import util.FutureAdapters
import util.Threads
import util.TransportLog

import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.util.Size
import android.view.ContentInfo
import android.view.Surface
import android.view.View
import android.view.inputmethod.InputConnection

import backend.CctBackend
import callbacks.ValueCallback
import camera2.RequestCompleteListener
import camera2.ZslControl
import com.google.firebase.encoders.EncodingException
import compat.ContentHolder
import compat.ResourceHandle
import components.InstanceFactory
import content.ContentBuilder
import content.ContentReceivers
import content.LegacyContentBuilder
import core.CameraRepository
import core.CursorReader
import core.HttpResponse
import core.ImageAvailableListener
import core.ImageSource
import functions.StoreFunction
import futures.AsyncTransform
import futures.ImmediateFuture
import inputcontent.InputContent
import listenable.ResultFuture
import logging.Logger
import metrics.ClientMetrics
import metrics.DropReason
import model.LogBatch
import model.LogResponse
import persistence.EventStore
import preview.ErrorCallback
import preview.PreviewOwner
import preview.ProducerCallback
import preview.ResultCallback
import processing.SettableResult
import processing.SurfaceOutputHandle
import registry.ComponentInstance
import registry.DependencyContainer
import runnables.IndexedRunnable
import runtime.TransportContext
import scheduling.MetricsUploadJob
import scheduling.WorkInitializer
import surfaces.SurfaceCallback
import sync.GuardedWork
import tasks.CompletionListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener
import widget.ContentEditText

import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.util.ViewUtils
import io.flutter.view.TextureRegistry

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Callback whose behaviour is selected by [kind]; [target] is the object it works on. */
class SwitchingCallback(@JvmField val target: Any?, @JvmField val kind: Int) :
    androidx.concurrent.futures.CallbackToFutureAdapter.Resolver<Any?>,
    EventSink,
    ImageAvailableListener,
    ViewUtils.ViewVisitor,
    AsyncTransform,
    GuardedWork,
    CompletionListener,
    InstanceFactory,
    PreviewSurfaceProvider,
    SuccessListener,
    FailureListener {

    /**
     * The owner argument is not stored; this builds a kind 22 instance whose target is the
     * producer, the type onSurfaceRequest casts to.
     */
    constructor(owner: PreviewOwner, producer: TextureRegistry.SurfaceProducer) : this(producer, 22)

    /**
     * Kind 2 counts the image and hands it to a handler, and kind 4 drains and closes any stray
     * image. Every other kind, not only one value, goes to the ZslControl branch.
     */
    override fun onImageReady(image: ImageSource) {
        when (kind) {
            2 -> {
                val handler = target as ImageReaderHandler
                // The counter is bumped under the handler's lock so other users of that lock see a
                // consistent count, while processImage runs after the lock is released.
                synchronized(handler.lock) {
                    handler.pendingImages++
                }
                handler.processImage(image)
            }
            4 -> {
                target as PendingRequest
                // Close any image that is still waiting in the reader.
                try {
                    // A null result means no image was waiting, so nothing is logged or closed.
                    val acquired: AutoCloseable? = image.acquireLatestImage()
                    if (acquired != null) {
                        Threads.checkMainThread()
                        Logger.info("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $acquired")
                        acquired.close()
                    }
                } catch (e: IllegalStateException) {
                    // Ignored: the reader may already be closed.
                }
            }
            else -> {
                val zslControl = target as ZslControl
                try {
                    // The image is enqueued without being closed here, so it now belongs to the
                    // ring buffer; on IllegalStateException only a log line is written and nothing
                    // is enqueued.
                    val acquired: CameraImage? = image.acquireLatestImage()
                    if (acquired != null) {
                        zslControl.imageBuffer.enqueue(acquired)
                    }
                } catch (e: IllegalStateException) {
                    Logger.error("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
                }
            }
        }
    }
    /**
     * Ignores kind and always delegates to a ValueCallback, casting its result to ResultFuture.
     */
    override fun apply(input: Any?): ResultFuture? {
        return (target as ValueCallback).invoke(input) as ResultFuture?
    }

    /**
     * Only kind 23 uses ResultCallback; any other kind expects a ValueCallback target.
     */
    override fun invokeWith(value: Any?) {
        when (kind) {
            23 -> (target as ResultCallback).invoke(value)
            else -> (target as ValueCallback).invoke(value)
        }
    }
    /**
     * Kinds 11, 12 and 13 run event-store SQL inside explicit transactions, and every other kind
     * schedules work for stored transport contexts.
     */
    override fun runDatabaseTask(): Any? {
        when (kind) {
            11 -> {
                val store = target as EventStore
                // The builder starts with an empty source-metrics list, an empty namespace and
                // null window and global metrics. CursorReader receives the store, an empty
                // HashMap and this builder while it reads the dropped-event rows.
                val builder = MetricsBuilder()
                builder.window = null
                builder.logSourceMetrics = ArrayList()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val database = store.openDatabase()
                // setTransactionSuccessful is reached only if reading succeeds, and endTransaction
                // in finally runs either way, so a throw during the read ends the transaction
                // without marking it successful.
                database.beginTransaction()
                try {
                    val metrics = EventStore.readCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>(),
                        ),
                        CursorReader(
                            store,
                            HashMap(),
                            builder,
                            4,
                        ),
                    ) as ClientMetrics?
                    database.setTransactionSuccessful()
                    return metrics
                } finally {
                    database.endTransaction()
                }
            }

            12 -> {
                val store = target as EventStore
                // Worked example: a clock time of 1,000,000 ms and a clean-up age of 600,000 ms
                // give a cutoff of 400,000, so only rows with timestamp_ms below 400,000 are
                // counted and deleted.
                val cutoff = store.clock.time() - store.config.eventCleanUpAge
                val database = store.openDatabase()
                database.beginTransaction()
                try {
                    // The old rows are counted per transport_name and recorded as MESSAGE_TOO_OLD
                    // drops before they are deleted, in the same transaction, so the drop record
                    // and the deletion commit together.
                    val query = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        arrayOf<String>(cutoff.toString()),
                    )
                    try {
                        while (query.moveToNext()) {
                            store.recordDroppedEvents(query.getInt(0), DropReason.MESSAGE_TOO_OLD, query.getString(1))
                        }
                    } finally {
                        query.close()
                    }
                    // The same cutoff string is used as in the count query, so within the
                    // transaction the rows counted are the rows removed; the delete count is
                    // returned.
                    val deleted = database.delete("events", "timestamp_ms < ?", arrayOf<String>(cutoff.toString()))
                    database.setTransactionSuccessful()
                    return deleted
                } finally {
                    database.endTransaction()
                }
            }

            13 -> {
                val store = (target as MetricsUploadJob).eventStore
                val database = store.openDatabase()
                database.beginTransaction()
                try {
                    // The dropped-event counters are cleared and the upload timestamp is stamped
                    // in one transaction, so neither change commits without the other.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.time()).execute()
                    database.setTransactionSuccessful()
                    return null
                } finally {
                    database.endTransaction()
                }
            }

            else -> {
                val initializer = target as WorkInitializer
                val store = initializer.eventStore
                // The store function supplies the contexts inside a transaction, and each one is
                // passed to the scheduler with the arguments 1 and false.
                for (context in (store.runInTransaction(StoreFunction(17)) as Iterable<TransportContext>).iterator()) {
                    initializer.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    override fun forwardEvent(event: SinkEvent) {
        (target as EventSink).forwardEvent(event)
    }
    /**
     * The container is not consulted; the target itself is returned as the instance.
     */
    override fun resolve(container: DependencyContainer): Any? {
        return (target as ComponentInstance?)

    }
    /**
     * localizedMessage can be null, in which case the exception's toString is passed instead.
     */
    override fun onError(error: Exception) {
        val message = error.localizedMessage
        (target as ErrorCallback).invoke(message ?: error.toString())
    }
    @Throws(IOException::class)
    fun uploadLogs(request: PendingRequest): HttpResponse {
        val backend = target as CctBackend
        val url = request.url
        val tag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", *arrayOf<Any>(url)))
        }
        val openConnection: HttpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30,000 ms, while the read timeout comes from the
        // backend.
        openConnection.setConnectTimeout(30000)
        openConnection.setReadTimeout(backend.readTimeout)
        openConnection.setDoOutput(true)
        // Redirects are not followed automatically, so a 301, 302 or 307 reaches the code below
        // and is handed back with its Location.
        openConnection.setInstanceFollowRedirects(false)
        openConnection.setRequestMethod("POST")
        openConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        openConnection.setRequestProperty("Content-Encoding", "gzip")
        openConnection.setRequestProperty("Content-Type", "application/json")
        openConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        if (apiKey != null) {
            openConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Both use blocks close the gzip stream before the response code is requested, which
            // writes the gzip trailer so the body is complete when it is sent.
            openConnection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(gzipOutputStream))
                    backend.encoder.encode(request.payload as LogBatch, bufferedWriter)
                }
            }
        } catch (exc: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", exc)
            return HttpResponse(500, null, 0)
        } catch (exc: ConnectException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", exc)
            return HttpResponse(500, null, 0)
        } catch (exc: EncodingException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", exc)
            return HttpResponse(400, null, 0)
        } catch (exc: IOException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", exc)
            return HttpResponse(400, null, 0)
        }
        // getResponseCode can throw IOException, which leaves through the method's @Throws
        // declaration rather than being mapped to a code.
        val responseCode = openConnection.getResponseCode()
        val statusTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", *arrayOf<Any>(responseCode)))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", openConnection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", openConnection.getHeaderField("Content-Encoding"))
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return HttpResponse(responseCode, URL(openConnection.getHeaderField("Location")), 0)
        }
        return if (responseCode == 200) {
            openConnection.getInputStream().use { inputStream ->
                val stream: InputStream = if ("gzip" == openConnection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use {
                    // Both the raw stream and any gzip wrapper are closed by the nested use blocks
                    // after the wait value is parsed.
                    HttpResponse(responseCode, null, LogResponse.parse(BufferedReader((InputStreamReader(it)))).nextRequestWaitMillis)
                }
            }

        } else{
            // For any status other than 200 or a handled redirect, the body is not read and the
            // wait is 0.
            HttpResponse(responseCode, null, 0)
        }

    }

    /**
     * On API 25 and above with the read-grant flag set, permission is requested first and a
     * failure returns false. The wrapped content is then placed in a copied extras bundle. It
     * returns true only when performReceiveContent returns null, meaning no part of the content
     * was left unhandled.
     */
    fun onCommitContent(contentHolder: ContentHolder, flags: Int, opts: Bundle?): Boolean {
        var extras = opts
        val editText = target as ContentEditText
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                (contentHolder.value as InputContent).requestPermission()
            } catch (exc: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", exc)
                return false
            }
            val parcelable = (contentHolder.value as InputContent).unwrap() as Parcelable?
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val contentInfo = contentHolder.value as InputContent
        val data = ClipData(contentInfo.getDescription(), ClipData.Item(contentInfo.getContentUri()))
        val builder: ContentBuilder
        // On API 31 and above the ContentHolder builder is used; older levels fill a legacy
        // builder's fields directly with the same clip and source.
        if (sdkInt >= Build.VERSION_CODES.S) {
            builder = ContentHolder(data, ContentInfo.SOURCE_INPUT_METHOD)
        } else {
            val legacyBuilder = LegacyContentBuilder()
            builder = legacyBuilder
            legacyBuilder.clip = data
            legacyBuilder.source = ContentInfo.SOURCE_INPUT_METHOD
        }
        builder.setLinkUri(contentInfo.getLinkUri())
        builder.setExtras(extras)
        return ContentReceivers.performReceiveContent(editText, builder.build()) == null
    }

    /**
     * Kinds 15 and 16 reply to the plugin with a void or valued result; every other kind closes a
     * resource handle.
     */
    override fun onComplete(task: PendingTask) {
        when (kind) {
            15 -> FlutterFirebaseCorePlugin.replyVoid(target as GeneratedAndroidFirebaseCore.VoidResult, task)
            16 -> FlutterFirebaseCorePlugin.replyValue(target as GeneratedAndroidFirebaseCore.Result, task)
            else -> (target as ResourceHandle).close()
        }
    }
    /**
     * Each branch stores or uses the completer and returns a label string that names the future.
     */
    override fun attachCompleter(completer: androidx.concurrent.futures.CallbackToFutureAdapter.Completer<Any?>): Any? {
        when (kind) {
            // Shutdown releases all cameras and completes the given completer only after the
            // repository's de-init future finishes.
            0 -> {
                val runtime = target as CameraRuntime
                runtime.deviceManager.shutdown()
                val repository = runtime.repository
                val shutdownFuture: ResultFuture = synchronized(repository.lock) {
                    // With no cameras left, an existing de-init future is reused if present,
                    // otherwise an already-completed null future is used.
                    if (repository.cameras.isEmpty()) {
                        repository.deinitFuture ?: ImmediateFuture.NULL_FUTURE
                    } else {
                        var deinitFuture = repository.deinitFuture
                        // The de-init future is created once, through a kind 5 callback that
                        // stores its completer in the repository, so repeated shutdowns share the
                        // same future.
                        if (deinitFuture == null) {
                            deinitFuture = FutureAdapters.getFuture(SwitchingCallback(repository, 5))
                            repository.deinitFuture = deinitFuture
                        }
    
                        // Cameras are copied into releasingCameras before release starts and the
                        // map is then cleared. Each release's completion runs a kind 7 task on the
                        // direct executor for its own handle.
                        repository.releasingCameras.addAll(repository.cameras.values)
                        for (handle in repository.cameras.values) {
                            handle.release().addListener(TaskRunnable(7, repository, handle), CameraExecutors.directExecutor())
                        }
                        repository.cameras.clear()
                        deinitFuture
                    }
                }
                // The kind 1 task receives the outer completer and runs on the runtime executor
                // once the shutdown future completes.
                shutdownFuture.addListener(TaskRunnable(1, runtime, completer), runtime.executor)
                return "CameraX shutdownInternal"
                
        
            }

            5 -> {
                val cameraRepository = target as CameraRepository
                synchronized(cameraRepository.lock) {
                    // The completer is stored under the same lock used by the shutdown path above,
                    // which reads and writes the de-init state.
                    cameraRepository.deinitCompleter = completer
                }
                return "CameraRepository-deinit"
            }

            6 -> {
                val settableResult = target as SettableResult
                // The completer is kept on the target so a later call can complete the future.
                settableResult.completer = completer
                return "SettableFuture hashCode: " + settableResult.hashCode()
            }

            7 -> {
                (target as SurfaceOutputHandle).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }

            20 -> {
                val fetcher = target as AvailabilityFetcher
                // The completer is not stored here; it travels inside the runnable that runs on
                // the fetcher's executor.
                fetcher.executor.execute(IndexedRunnable(6, fetcher, completer))
                return "FetchData for CameraAvailability"
            }

            else -> {
                // Any kind without its own branch ends up here and needs a RequestCompleteListener
                // target.
                val listener = target as RequestCompleteListener
                listener.completer = completer
                return "RequestCompleteListener[" + listener + "]"
            }
        }
    }


    /**
     * Sizes the producer to the requested resolution and then provides its surface. Each request
     * creates its own single-thread executor, which the result callback shuts down after running
     * the surface listener so its thread does not outlive the request.
     */
    override fun onSurfaceRequest(surfaceRequest: PreviewRequest) {
        val producer = target as TextureRegistry.SurfaceProducer
        val callback = ProducerCallback(surfaceRequest)
        producer.setCallback(callback)
        val resolution: Size = surfaceRequest.resolution
        producer.setSize(resolution.getWidth(), resolution.getHeight())
        val surface: Surface = producer.getSurface()
        val executor: java.util.concurrent.ExecutorService =
            Executors.newSingleThreadExecutor()
        val listener = SurfaceCallback(surface, 3)
        surfaceRequest.provideSurface(surface, executor) { listener.run(); executor.shutdown() }
    }
    /**
     * Returns whether the view is an instance of any class in the target array.
     */
    override fun run(view: View): Boolean {
        return ViewUtils.isInstanceOfAny(target as Array<Class<*>>?, view)
        
    }
}
