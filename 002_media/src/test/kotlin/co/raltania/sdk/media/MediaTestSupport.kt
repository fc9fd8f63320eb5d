package co.raltania.sdk.media

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf

/**
 * Serves [bodies] by path on 127.0.0.1 (404 for any other path), the rest of a body for an open
 * "bytes=N-" range, counts the requests and keeps the last range asked for.
 */
class LocalHttpServer(
    private val bodies: Map<String, ByteArray>,
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
) : AutoCloseable {
    val hits = AtomicInteger()
    @Volatile var lastRange: String? = null

    init {
        server.createContext("/") { ex ->
            hits.incrementAndGet()
            lastRange = ex.requestHeaders.getFirst("Range")
            val from = lastRange?.let { Regex("bytes=(\\d+)-$").find(it) }?.groupValues?.get(1)?.toInt()
            val whole = bodies[ex.requestURI.path]
            val body = if (whole != null && from != null) whole.copyOfRange(from, whole.size) else whole
            if (body !== whole) ex.responseHeaders.add("Content-Range", "bytes $from-${whole!!.size - 1}/${whole.size}")
            ex.sendResponseHeaders(if (body == null) 404 else if (body !== whole) 206 else 200, body?.size?.toLong() ?: -1)
            try { body?.let { ex.responseBody.write(it) } } catch (_: Exception) {}
            ex.close()
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Idles the main looper until [done] holds, failing after 10 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
