package co.raltania.sdk.media

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf

/** Serves [bodies] by path on 127.0.0.1 (404 for any other path) and counts the requests. */
class LocalHttpServer(
    private val bodies: Map<String, ByteArray>,
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
) : AutoCloseable {
    val hits = AtomicInteger()

    init {
        server.createContext("/") { ex ->
            hits.incrementAndGet()
            val body = bodies[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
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
