/*
 * Queues a mix of HTTP and non-HTTP URLs on the video preloader. It checks that only the HTTP ones
 * are fetched, that progress counts over those alone, and that completion is reported once.
 */
package co.raltania.sdk.media.cache

import co.raltania.sdk.media.LocalHttpServer
import co.raltania.sdk.media.waitFor
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RaltaniaVideoPreloaderTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun preloadsHttpUrlsReportingProgressAndCompletionOnce() {
        val bytes = ByteArray(1000) { 7 }
        LocalHttpServer(mapOf("/a.mp4" to bytes, "/b.mp4" to bytes)).use { up ->
            val progress = Collections.synchronizedList(mutableListOf<Pair<Int, Int>>())
            val completions = AtomicInteger()
            RaltaniaVideoPreloader.with(ctx)
                .queue(listOf(up.url("/a.mp4"), "file:///sdcard/c.mp4", up.url("/b.mp4")))
                .chunkSize(10)
                .onProgress { done, total -> progress += done to total }
                .onComplete { completions.incrementAndGet() }
                .start()
            waitFor { completions.get() == 1 }
            // The file URL is skipped, so the total is 2 and progress arrives in order.
            assertEquals(listOf(1 to 2, 2 to 2), progress)
            // Two server hits mean each HTTP URL was fetched once.
            assertEquals(2, up.hits.get())
        }

        var emptyDone = false
        // With nothing left to fetch, completion must already be reported when start returns.
        RaltaniaVideoPreloader.with(ctx).queue(listOf("content://x")).onComplete { emptyDone = true }.start()
        assertTrue(emptyDone)
    }
}
