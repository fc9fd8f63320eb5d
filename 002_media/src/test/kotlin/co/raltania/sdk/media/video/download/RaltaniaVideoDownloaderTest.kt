/*
 * Runs RaltaniaVideoDownloader end to end against a local JDK HTTP server. Each test builds a
 * request with builder, starts it through await and checks the Result that is posted back. The
 * tests cover a download kept as a cache file, a MediaStore entry under Movies/<album> that is no
 * longer pending, a cancel while the server holds its reply, a 404, a missing URL, and a watermark
 * config that sends the bytes through the compressor. tearDown opens the gate before it stops the
 * server.
 */
package co.raltania.sdk.media.video.download

import android.content.Context
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import co.raltania.sdk.media.video.FakeAvc
import co.raltania.sdk.media.video.watermark.RaltaniaWatermarkConfig
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RaltaniaVideoDownloaderTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val clip = "clip".toByteArray()
    /**
     * Holds each /gated reply until it is counted down. The cancel test opens it after cancelling,
     * and tearDown opens it in every case.
     */
    private val gate = CountDownLatch(1)
    /**
     * Every progress value the downloader reports, in order; after a full download the last one
     * must be 1f.
     */
    private val progress = mutableListOf<Float>()

    // Serves the clip at /clip, and at /gated only once the gate opens; anything else is a 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        for (path in listOf("/clip", "/gated")) createContext(path) { exchange ->
            if (path == "/gated") gate.await()
            // Declares exactly clip.size bytes, which is 4 for "clip", before writing the body.
            exchange.sendResponseHeaders(200, clip.size.toLong())
            exchange.responseBody.use { it.write(clip) }
        }
        start()
    }

    @After
    fun tearDown() {
        // Opens the gate first, so that a handler still waiting on it does not block the server
        // while stop(0) runs.
        gate.countDown()
        server.stop(0)
    }

    /**
     * The server was bound to port 0, so the OS picked a free port; it is read back from
     * server.address to point each URL at this test's server.
     */
    private fun builder(path: String) = RaltaniaVideoDownloader.with(context)
        .url("http://127.0.0.1:${server.address.port}$path")
        .onProgress { progress.add(it) }

    // Results arrive on the main looper, which is idled while the worker runs.
    private fun await(started: (RaltaniaVideoDownloader.Task) -> Unit = {}, builder: RaltaniaVideoDownloader.Builder): Result<Uri> {
        // Set by the completion callback; it becomes non-null only after an idle has run the
        // posted result.
        var result: Result<Uri>? = null
        // start returns the Task at once, so started can act on it (for example, cancel it) before
        // the worker has a response.
        started(builder.start { result = it })
        // Up to 3000 rounds with a 10 ms sleep, so about 30 s plus idle time, before the test
        // fails with "no result".
        repeat(3000) {
            shadowOf(getMainLooper()).idle()
            if (result != null) return result!!
            Thread.sleep(10)
        }
        throw AssertionError("no result")
    }

    @Test
    fun downloadKeepsTheFileInTheCacheWhenNotSavingToTheGallery() {
        val uri = await(builder = builder("/clip").saveToGallery(false)).getOrThrow()

        assertEquals("file", uri.scheme)
        assertTrue(uri.path!!.startsWith(context.cacheDir.path))
        assertArrayEquals(clip, File(uri.path!!).readBytes())
        assertEquals(1f, progress.last())
    }

    @Test
    fun downloadSavesAMediaStoreEntryInTheGallery() {
        val uri = await(builder = builder("/clip").saveToGallery(true).fileName("beach-day.mp4").albumName("Trips")).getOrThrow()

        val columns = arrayOf(MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.IS_PENDING)
        context.contentResolver.query(uri, columns, null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst())
            assertEquals("beach-day.mp4", row.getString(0))
            assertEquals("Movies/Trips", row.getString(1))
            assertEquals(0, row.getInt(2))
        }
        assertArrayEquals(clip, context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun cancelledDownloadFails() {
        // Cancels while the server still holds the reply, then opens the gate so that the worker's
        // request returns and it can report the cancellation.
        val result = await({ it.cancel(); gate.countDown() }, builder("/gated"))

        assertEquals("Download cancelled", result.exceptionOrNull()!!.message)
    }

    @Test
    fun missingSourcesFail() {
        assertTrue(await(builder = builder("/missing")).exceptionOrNull()!!.message!!.contains("404"))
        // With no url set, start throws IllegalArgumentException at once instead of posting a
        // failed Result.
        assertThrows(IllegalArgumentException::class.java) { RaltaniaVideoDownloader.with(context).start { } }
    }

    @Test
    fun watermarkedDownloadGoesThroughTheCompressor() {
        // Must run before await, because the watermarked download reaches the compressor during
        // that call.
        FakeAvc.clip("clip")

        val uri = await(builder = builder("/clip").watermark(RaltaniaWatermarkConfig()).saveToGallery(false)).getOrThrow()

        // The clip's 3 frames as the compressor encoded them, not the downloaded bytes.
        assertEquals(3L * FakeAvc.FRAME, File(uri.path!!).length())
    }
}
