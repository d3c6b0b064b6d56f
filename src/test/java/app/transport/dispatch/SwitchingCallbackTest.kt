/*
 * Robolectric tests of SwitchingCallback. Each test builds it from a target object and a kind
 * number and calls one of its interface methods. They check forwarding of values, errors and
 * events, replies to plugin results, wiring of preview surfaces, matching of view classes,
 * event-store tasks, HTTP uploads, committed input content, ImageReader images and owners'
 * futures. A shared EventStore with a movable clock backs the database tests. Helpers build
 * readers, draw a frame and assert that an image is closed.
 */
package app.transport.dispatch

import android.app.job.JobScheduler
import android.content.ClipDescription
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.DatabaseUtils
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.util.Size
import android.view.ContentInfo
import android.view.OnReceiveContentListener
import android.view.inputmethod.InputContentInfo
import android.widget.TextView
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.ResolvableFuture
import backend.CctBackend
import callbacks.ValueCallback
import camera2.RequestCompleteListener
import camera2.ZslControl
import com.android.internal.inputmethod.IInputContentUriToken
import com.sun.net.httpserver.HttpServer
import compat.ContentHolder
import core.CameraRepository
import core.HttpResponse
import devices.CameraDeviceManager
import devices.StandInCamera
import inputcontent.InputContent
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.view.TextureRegistry
import metrics.ClientMetrics
import metrics.ClientMetrics.LogSourceMetrics
import metrics.ClientMetrics.TimeWindow
import metrics.DropReason.MESSAGE_TOO_OLD
import model.LogBatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.TotalCaptureResultBuilder
import persistence.EventStore
import preview.ErrorCallback
import preview.PreviewOwner
import preview.ResultCallback
import processing.SettableResult
import processing.SurfaceOutputHandle
import registry.ComponentInstance
import registry.DependencyContainer
import runtime.TransportContext
import scheduling.JobInfoScheduler
import scheduling.MetricsUploadJob
import scheduling.WorkInitializer
import tasks.PendingTask
import util.CameraExecutors
import widget.ContentEditText
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class SwitchingCallbackTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun applyReturnsTheCallbacksFuture() {
        val future = ResolvableFuture.create<Any?>()
        // The callback's return value is the future itself, and only for the input "in"; any other
        // input gives null.
        assertSame(future, SwitchingCallback(ValueCallback { future.takeIf { _ -> it == "in" } }, 0).apply("in"))
    }

    @Test
    fun callbacksGetValuesErrorsEventsAndInstances() {
        val seen = ArrayList<Any?>()
        // Values and results pass through unchanged. An error becomes its message, or its toString
        // when it has none, and an event is forwarded as the same object.
        SwitchingCallback(ValueCallback { seen.add(it) }, 1).invokeWith("value")
        SwitchingCallback(ResultCallback { seen.add(it) }, 23).invokeWith("result")
        SwitchingCallback(ErrorCallback { seen.add(it) }, 0).onError(Exception("boom"))
        SwitchingCallback(ErrorCallback { seen.add(it) }, 0).onError(IllegalStateException())
        val event = SinkEvent()
        SwitchingCallback(EventSink { seen.add(it) }, 0).forwardEvent(event)
        assertEquals(listOf("value", "result", "boom", "java.lang.IllegalStateException", event), seen)
        val instance = ComponentInstance()
        // A held instance resolves to itself, whatever the container.
        assertSame(instance, SwitchingCallback(instance, 0).resolve(DependencyContainer()))
    }

    @Test
    fun completedTasksReplyToThePluginOrCloseTheResource() {
        val replies = ArrayList<Any?>()
        val reply = object : GeneratedAndroidFirebaseCore.VoidResult, GeneratedAndroidFirebaseCore.Result {
            override fun success() { replies.add("done") }
            override fun success(result: Any?) { replies.add(result) }
            override fun error(error: Throwable) { replies.add(error) }
        }
        val failure = Exception("failed")
        // With kind 15, a successful task calls the void success and a failed one passes its
        // exception to error. Kind 16 passes the result to success(result), and an AutoCloseable
        // target is closed on completion.
        SwitchingCallback(reply, 15).onComplete(PendingTask(null, null))
        SwitchingCallback(reply, 15).onComplete(PendingTask(null, failure))
        SwitchingCallback(reply, 16).onComplete(PendingTask("value", null))
        SwitchingCallback(AutoCloseable { replies.add("closed") }, 0).onComplete(PendingTask(null, null))
        assertEquals(listOf("done", failure, "value", "closed"), replies)
    }

    @Test
    fun previewGetsTheProducersSurfaceUntilItIsCleanedUp() {
        val producer = TextureRegistry.SurfaceProducer()
        val request = PreviewRequest(Size(640, 480))
        val threads = Thread.activeCount()
        // A surface request sizes the producer to the requested resolution and hands the
        // producer's surface to the request.
        SwitchingCallback(PreviewOwner(), producer).onSurfaceRequest(request)
        assertEquals(640 to 480, producer.width to producer.height)
        val surface = producer.getSurface()
        assertSame(surface, request.surface)
        producer.release()
        val deadline = System.currentTimeMillis() + 5000
        // Cleanup may finish asynchronously, so this polls every 10 ms for up to 5000 ms until the
        // surface is invalid and the thread count is back to where it started.
        while ((surface.isValid || Thread.activeCount() > threads) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertFalse(surface.isValid)
        assertTrue(Thread.activeCount() <= threads)
    }

    @Test
    fun viewMatchesOneOfTheClasses() {
        val view = TextView(context)
        // run is true when the view is an instance of any listed class; a TextView matches only
        // the second array.
        assertTrue(SwitchingCallback(arrayOf(String::class.java, TextView::class.java), 0).run(view))
        assertFalse(SwitchingCallback(arrayOf(String::class.java), 0).run(view))
    }

    private var now = 1_000_000L
    /**
     * The clock reads now on every call, so each test sets now before the step it affects. The
     * clean-up age is 600_000.
     */
    private val store = EventStore(context, { now }, EventStore.Config(600_000))

    private fun insert(vararg events: Pair<String, Long>) = events.forEach {
        store.openDatabase().execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf(it.first, it.second))
    }

    /**
     * Kind 11 on the store builds ClientMetrics from a fresh database read on every call.
     */
    private fun metrics() = SwitchingCallback(store, 11).runDatabaseTask() as ClientMetrics

    /**
     * Expected per-source metrics with a single MESSAGE_TOO_OLD count; they are compared as sets
     * because source order is not asserted.
     */
    private fun drops(vararg counts: Pair<String, Long>) = counts.map { LogSourceMetrics(it.first, mapOf(MESSAGE_TOO_OLD to it.second)) }.toSet()

    @Test
    fun loadsDroppedCountsPerSourceAndTheWindow() {
        store.recordDroppedEvents(2, MESSAGE_TOO_OLD, "a")
        store.recordDroppedEvents(3, MESSAGE_TOO_OLD, "a")
        store.recordDroppedEvents(1, MESSAGE_TOO_OLD, "b")
        now = 1_500_000
        // For "a", counts of 2 and 3 merge to 5; the window runs from creation at 1_000_000 to the
        // current 1_500_000.
        assertEquals(drops("a" to 5, "b" to 1), metrics().logSourceMetrics.toSet())
        assertEquals(TimeWindow(1_000_000, 1_500_000), metrics().window)
    }

    @Test
    fun deletesOnlyEventsOlderThanTheCleanUpAgeAndCountsThemDropped() {
        insert("a" to 100_000, "a" to 399_999, "b" to 200_000, "b" to 400_000, "c" to 900_000)
        // The cutoff is 1_000_000 − 600_000 = 400_000. The three older events are deleted, while
        // 400_000 itself and 900_000 stay. A second run finds nothing, and the deletions appear as
        // drops per source.
        assertEquals(3, SwitchingCallback(store, 12).runDatabaseTask())
        assertEquals(0, SwitchingCallback(store, 12).runDatabaseTask())
        assertEquals(2, DatabaseUtils.queryNumEntries(store.openDatabase(), "events"))
        assertEquals(drops("a" to 2, "b" to 1), metrics().logSourceMetrics.toSet())
    }

    @Test
    fun resetClearsDropsAndStartsTheNextWindow() {
        store.recordDroppedEvents(2, MESSAGE_TOO_OLD, "a")
        now = 2_000_000
        // Kind 13 on an upload job clears the drop counts and moves the window start to now. A
        // read at 2_500_000 then covers 2_000_000 to 2_500_000 with no sources; the size is taken
        // from a fresh read.
        SwitchingCallback(MetricsUploadJob(store), 13).runDatabaseTask()
        now = 2_500_000
        assertEquals(ClientMetrics(TimeWindow(2_000_000, 2_500_000), emptyList(), metrics().globalMetrics, context.packageName), metrics())
    }

    @Test
    fun reschedulesOneJobPerTransportKeepingPendingOnesUnlessForced() {
        insert("a" to 1, "a" to 2, "b" to 3)
        val scheduler = JobInfoScheduler(context, ComponentName(context, "UploadService"))
        // Kind 0 on a WorkInitializer schedules one job per distinct transport, each at attempt 1;
        // the two "a" events still give one job.
        SwitchingCallback(WorkInitializer(store, scheduler), 0).runDatabaseTask()
        val jobs = context.getSystemService(JobScheduler::class.java)!!
        fun attempts() = jobs.allPendingJobs.associate { it.extras.getString("backendName") to it.extras.getInt("attemptNumber") }
        assertEquals(mapOf("a" to 1, "b" to 1), attempts())
        // A pending job is left alone without force, so the attempt stays 1; forcing replaces it
        // with attempt 2.
        scheduler.schedule(TransportContext("a"), 2, false)
        assertEquals(1, attempts()["a"])
        scheduler.schedule(TransportContext("a"), 2, true)
        assertEquals(2, attempts()["a"])
    }

    @Test
    fun postsTheGzippedBatchAndMapsTheReply() {
        // Port 0 lets the system choose a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val received = ArrayList<String?>()
        server.createContext("/ok") {
            // The body is read as gzip, so the client is expected to compress what it sends, and
            // to send the API key as a header.
            received.add(GZIPInputStream(it.requestBody).reader().readText())
            received.add(it.requestHeaders.getFirst("X-Goog-Api-Key"))
            it.responseHeaders.add("Content-Encoding", "gzip")
            // Length 0 means the reply is streamed until the body is closed, here as gzip that the
            // client must unpack to read 42.
            it.sendResponseHeaders(200, 0)
            GZIPOutputStream(it.responseBody).use { body -> body.write("{\"nextRequestWaitMillis\": 42}".toByteArray()) }
        }
        server.createContext("/moved") {
            it.responseHeaders.add("Location", "http://127.0.0.1/new")
            // -1 means the reply has no body.
            it.sendResponseHeaders(302, -1)
            it.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val backend = SwitchingCallback(CctBackend(5000), 0)
        val batch = LogBatch("source", listOf("event"))
        fun upload(url: String, apiKey: String? = null) = backend.uploadLogs(PendingRequest(URL(url), apiKey, batch))
        try {
            assertEquals(HttpResponse(200, null, 42), upload("$base/ok", "key"))
            assertEquals(listOf("{\"logSource\":\"source\",\"events\":[\"event\"]}", "key"), received)
            // A 302 gives its Location as the redirect and a wait of 0; an unregistered path gets
            // 404 from the server.
            assertEquals(HttpResponse(302, URL("http://127.0.0.1/new"), 0), upload("$base/moved"))
            assertEquals(HttpResponse(404, null, 0), upload("$base/missing"))
        } finally {
            server.stop(0)
        }
        // The port comes from a socket that is closed again at once, so nothing listens there and
        // the connection fails, which is expected to map to code 500.
        assertEquals(HttpResponse(500, null, 0), upload("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"))
    }

    /** Serves every URI as the same plain text. */
    class TextProvider : ContentProvider() {
        override fun getType(uri: Uri) = "text/plain"

        /**
         * Each open writes a fresh temporary file, so every read returns the same text.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("content", ".txt").apply { writeText("shared text") }, ParcelFileDescriptor.MODE_READ_ONLY)

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun committedContentGoesIntoTheFieldUnlessPermissionFails() {
        // Registers the provider under the authority images, so content URIs there resolve to it.
        Robolectric.setupContentProvider(TextProvider::class.java, "images")
        val field = ContentEditText(context)
        val received = ArrayList<ContentInfo>()
        // This listener takes image types and returns the payload unchanged, so the platform
        // passes it on to the field's onReceiveContent, which inserts the text.
        field.setOnReceiveContentListener(arrayOf("image/*"), OnReceiveContentListener { _, payload -> payload.also { received.add(it) } })
        val uri = Uri.parse("content://images/1")
        val link = Uri.parse("https://example.com/1")
        val description = ClipDescription("image", arrayOf("image/png"))
        val info = InputContentInfo(uri, description, link)
        val extras = Bundle()
        extras.putString("key", "value")
        // Readable content commits: the text read through the URI goes in, and the link URI and
        // extras reach the ContentInfo.
        assertTrue(SwitchingCallback(field, 0).onCommitContent(ContentHolder(InputContent(info)), 1, extras))
        assertEquals("shared text", field.text.toString())
        val payload = received.single()
        assertEquals(link, payload.linkUri)
        assertEquals("value", payload.extras!!.getString("key"))

        val refused = InputContentInfo(uri, description, null)
        // A token whose every call throws RemoteException makes the permission request fail.
        val token = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputContentUriToken::class.java)) { _, _, _ -> throw RemoteException() }
        refused.setUriToken(token as IInputContentUriToken)
        // A failed permission request makes the commit return false and leaves the field's text as
        // it was.
        assertFalse(SwitchingCallback(field, 0).onCommitContent(ContentHolder(InputContent(refused)), 1, null))
        assertEquals("shared text", field.text.toString())
    }

    private fun reader(listener: SwitchingCallback, maxImages: Int) =
        ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, maxImages).apply { setOnImageAvailableListener(listener, null) }

    private fun draw(reader: ImageReader) {
        // Posting an empty canvas queues one image, and idling the main looper delivers the
        // listener call.
        reader.surface.run { unlockCanvasAndPost(lockCanvas(null)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A closed image throws IllegalStateException on access, which is how closure is detected.
     */
    private fun assertClosed(image: CameraImage) = assertThrows(IllegalStateException::class.java) { image.timestamp }

    @Test
    fun shutdownCompletesOnceEveryCameraIsReleased() {
        val repository = CameraRepository()
        val cameras = listOf(StandInCamera(), StandInCamera())
        cameras.forEachIndexed { i, camera -> repository.cameras["$i"] = camera }
        val manager = CameraDeviceManager()
        val runtime = CameraRuntime(manager, repository, CameraExecutors.directExecutor())
        // Kind 0 on the runtime starts shutdown: the manager shuts down and the map is emptied.
        // The future then waits for both cameras to finish releasing.
        val shutdown = CallbackToFutureAdapter.getFuture(SwitchingCallback(runtime, 0))
        assertTrue(manager.isShutdown)
        assertTrue(repository.cameras.isEmpty())
        cameras[0].finishRelease()
        // One camera is still releasing, so shutdown is not done yet.
        assertFalse(shutdown.isDone)
        cameras[1].finishRelease()
        assertTrue(shutdown.isDone)
        assertNull(repository.deinitFuture)
        // With no cameras left, a second shutdown is already done.
        assertTrue(CallbackToFutureAdapter.getFuture(SwitchingCallback(runtime, 0)).isDone)
    }

    @Test
    fun ownersCompleteTheFuturesTheyMake() {
        val settable = SettableResult()
        settable.set("value")
        assertEquals("value", settable.future.get())
        val output = SurfaceOutputHandle()
        assertFalse(output.closeFuture.isDone)
        output.close()
        assertTrue(output.closeFuture.isDone)
        val queued = ArrayList<Runnable>()
        // This executor only queues, so the fetch stays pending until the queued task runs.
        val fetch = AvailabilityFetcher({ queued.add(it) }, "available").fetchData()
        assertFalse(fetch.isDone)
        queued.single().run()
        assertEquals("available", fetch.get())
        val listener = RequestCompleteListener()
        val result = TotalCaptureResultBuilder.newBuilder().build()
        listener.onCaptureCompleted(mock(CameraCaptureSession::class.java), mock(CaptureRequest::class.java), result)
        assertSame(result, listener.future.get())
    }

    @Test
    fun arrivingImageIsCountedProcessedClosedAndUncounted() {
        val images = ArrayList<CameraImage>()
        lateinit var handler: ImageReaderHandler
        // The consumer checks the pending count is 1 while it runs, and keeps the image so the
        // test can check afterwards that it was closed.
        handler = ImageReaderHandler { assertEquals(1, handler.pendingImages); images.add(it as CameraImage) }
        draw(reader(SwitchingCallback(handler, 2), 2))
        assertClosed(images.single())
        assertEquals(0, handler.pendingImages)
    }

    @Test
    fun strayImageIsClosedOnTheMainThreadOnly() {
        val callback = SwitchingCallback(PendingRequest(URL("http://localhost/"), null, null), 4)
        val reader = reader(callback, 1)
        draw(reader)
        // Null: on the main thread the listener already took the only image and closed it.
        assertNull(reader.acquireLatestImage())
        reader.setOnImageAvailableListener(null, null)
        draw(reader)
        // The second frame stays queued with no listener attached. After onImageReady runs on
        // another thread, acquiring is expected to throw, as happens when the single allowed image
        // is still held unclosed.
        Thread { callback.onImageReady(reader) }.apply { start() }.join()
        assertThrows(IllegalStateException::class.java) { reader.acquireLatestImage() }
    }

    @Test
    fun ringBufferClosesTheOldestImageWhenFull() {
        val zsl = ZslControl(2)
        // A reader of 3 buffers feeds a ring of 2. After three frames the ring holds two images; a
        // fourth frame evicts and closes the oldest and leaves 2.
        val reader = reader(SwitchingCallback(zsl, 1), 3)
        repeat(3) { draw(reader) }
        val first = zsl.imageBuffer.images.first()
        draw(reader)
        assertClosed(first)
        assertEquals(2, zsl.imageBuffer.images.size)
    }
}
