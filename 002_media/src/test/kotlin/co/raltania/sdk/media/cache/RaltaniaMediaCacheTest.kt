/*
 * Runs the media cache against a local HTTP server. It plays a URL through the cache's proxy,
 * waits for it to land on disk, and checks eviction, range requests and the proxy token. It also
 * resumes a preloaded head with an open range. Cache settings are global, so the first test
 * restores the size limit at its end.
 */
package co.raltania.sdk.media.cache

import co.raltania.sdk.media.LocalHttpServer
import co.raltania.sdk.media.waitFor
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RaltaniaMediaCacheTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Bytes cycle through 0 to 250, so a slice read from the wrong offset fails the comparison.
     */
    private val body = ByteArray(50_000) { (it % 251).toByte() }

    @Test
    fun proxyStreamsCachesAndServesRanges() = LocalHttpServer(mapOf("/v.mp4" to body, "/p.mp4" to body)).use { up ->
        val url = up.url("/v.mp4")
        // This file is given an old modified time. With the limit set just over one body, caching
        // the new video must evict it.
        val old = File(RaltaniaMediaCache.getCacheDir(ctx), "old.mp4").apply { writeBytes(body); setLastModified(1000) }
        RaltaniaMediaCache.maxCacheSizeBytes = body.size + 10L
        RaltaniaMediaCache.init(ctx)
        // Right after init the URL already goes through the proxy
        val proxy = RaltaniaMediaCache.getProxyUrl(ctx, url)
        // The failure message shows the proxy URL.
        assertTrue(proxy, proxy.contains("/video?token="))

        assertArrayEquals(body, URL(proxy).readBytes())
        // The file is stored in the background after streaming, so the test polls until it appears
        // and the old file is gone.
        waitFor { RaltaniaMediaCache.isCached(ctx, url) && !old.exists() }
        assertArrayEquals(body, RaltaniaMediaCache.getCachedFile(ctx, url)!!.readBytes())
        assertEquals(body.size.toLong(), RaltaniaMediaCache.getCacheSize(ctx))
        // Once cached, the proxy URL points at the local file.
        assertTrue(RaltaniaMediaCache.getProxyUrl(ctx, url).startsWith("file:"))

        val ranged = URL(proxy).openConnection() as HttpURLConnection
        ranged.setRequestProperty("Range", "bytes=2-5")
        // The range is answered with 206 and exactly bytes 2 to 5.
        assertEquals(206, ranged.responseCode)
        assertArrayEquals(body.copyOfRange(2, 6), ranged.inputStream.readBytes())
        // A changed token is refused, which the client sees as an IOException.
        assertThrows(IOException::class.java) { URL(proxy.replace(Regex("token=\\w+"), "token=0f")).readBytes() }
        // The server was hit only once across all these reads.
        assertEquals(1, up.hits.get())

        // A preloaded video plays its head from disk and fetches only the rest
        val preloaded = up.url("/p.mp4")
        val done = LinkedBlockingQueue<Boolean>()
        RaltaniaMediaCache.preload(ctx, preloaded, 100) { done.add(it) }
        assertEquals(true, done.poll(10, SECONDS))
        val head = File(RaltaniaMediaCache.getCacheDir(ctx), RaltaniaMediaCache.hashUrl(preloaded) + ".preload").length()
        assertArrayEquals(body, URL(RaltaniaMediaCache.getProxyUrl(ctx, preloaded)).readBytes())
        // Upstream was asked only from the head's length onward.
        assertEquals("bytes=$head-", up.lastRange)

        RaltaniaMediaCache.clearCache(ctx)
        waitFor { RaltaniaMediaCache.getCacheSize(ctx) == 0L }
        assertNull(RaltaniaMediaCache.getCachedFile(ctx, url))
        // Restores the limit to 500 MiB for later tests.
        RaltaniaMediaCache.maxCacheSizeBytes = 500L shl 20
    }

    @Test
    fun preloadStoresTheFirstChunkOnly() = LocalHttpServer(mapOf("/v.mp4" to body)).use { up ->
        val url = up.url("/v.mp4")
        val done = LinkedBlockingQueue<Boolean>()
        RaltaniaMediaCache.preload(ctx, url, 100) { done.add(it) }
        assertEquals(true, done.poll(10, SECONDS))
        val part = File(RaltaniaMediaCache.getCacheDir(ctx), RaltaniaMediaCache.hashUrl(url) + ".preload").readBytes()
        // The head is at least the 100 requested bytes, is shorter than the body, and matches its
        // start.
        assertTrue(part.size in 100 until body.size)
        assertArrayEquals(body.copyOf(part.size), part)
        assertFalse(RaltaniaMediaCache.isCached(ctx, url))

        RaltaniaMediaCache.preload(ctx, up.url("/gone.mp4"), 100) { done.add(it) }
        // A path the server answers with 404 reports false.
        assertEquals(false, done.poll(10, SECONDS))
    }
}
