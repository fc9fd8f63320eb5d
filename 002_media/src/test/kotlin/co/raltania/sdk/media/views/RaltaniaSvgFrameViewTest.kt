/*
 * Tests the three children of RaltaniaSvgFrameView: a WebView for SVG, a Lottie view for JSON and
 * an ImageView for bitmaps. Each kind of frame must end with only its own child visible. Frames
 * come from assets, from a local HTTPS server with a disk cache, and from raw strings. Views are
 * attached to an activity window so that their posted work runs. waitFor and looper idling let
 * background loads reach the main thread before the asserts. The remote test swaps the default
 * HTTPS socket factory for one that trusts a new certificate, and puts the old one back at the
 * end.
 */
package co.raltania.sdk.media.views

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import co.raltania.sdk.media.LocalHttpServer
import co.raltania.sdk.media.waitFor
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
// Conscrypt's provider breaks the JDK's TLS, which the local HTTPS server and the view use here
@ConscryptMode(ConscryptMode.Mode.OFF)
class RaltaniaSvgFrameViewTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A minimal Lottie document: 10x10, frames 0 to 30 at 30 fps, no layers; the width of 10 is
     * checked through the composition bounds.
     */
    private val lottie = """{"v":"5.7.4","fr":30,"ip":0,"op":30,"w":10,"h":10,"layers":[]}"""

    // Attached to a window, as in an app, so that its posts run
    private fun frame() = RaltaniaSvgFrameView(ctx).also { Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(it) }
    /**
     * The visible children; each assertion expects exactly one, or none after clearFrame.
     */
    private fun RaltaniaSvgFrameView.shown() = listOf(imageView, lottieView, webView).filter { it.visibility == View.VISIBLE }
    /**
     * The HTML last passed to loadDataWithBaseURL, or an empty string before any load, so the
     * contains checks can poll from the start.
     */
    private fun RaltaniaSvgFrameView.page() = shadowOf(webView).lastLoadDataWithBaseURL?.data ?: ""

    @Test
    fun assetFramesShowInTheirChild() {
        val view = frame()
        view.setFrameAsset("frame.svg")
        // SVG assets load asynchronously; the asset's circle element turning up in the page shows
        // that its markup reached the WebView.
        waitFor { view.page().contains("<circle") }
        assertEquals(listOf(view.webView), view.shown())
        view.setFrameAsset("frame.json")
        waitFor { view.lottieView.composition != null }
        assertEquals(listOf(view.lottieView), view.shown())
        view.setFrameAsset("frame.png")
        waitFor { view.imageView.drawable != null }
        assertEquals(listOf(view.imageView), view.shown())
    }

    @Test
    fun remoteFrameIsCachedReusedAndFallsBack() {
        // The view turns http into https, so the local server speaks TLS with a fresh certificate
        val store = File(ctx.cacheDir, "tls.p12")
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "t", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "secret").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            // The same store gives the server its key and gives clients their trust anchors, so
            // the self-signed certificate is accepted at both ends.
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        }
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // Replaces the process-wide default so that HttpsURLConnection clients trust the new
        // certificate; the saved factory is put back after the server block.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
        val bodies = mapOf("/f.svg" to "<svg><rect/></svg>".toByteArray(), "/g.svg" to "<svg><g/></svg>".toByteArray())
        LocalHttpServer(bodies, https).use { server ->
            val view = frame()
            view.setRemoteFrame(server.url("/f.svg"))
            waitFor { view.page().contains("<rect/>") }
            assertEquals(listOf(view.webView), view.shown())

            // A second view for the same URL must show the frame after one looper idle, with the
            // server still at one hit, so the file came from the cache.
            val again = frame()
            again.setRemoteFrame(server.url("/f.svg"))
            shadowOf(getMainLooper()).idle()
            assertTrue(again.page().contains("<rect/>"))
            assertEquals(1, server.hits.get())

            val missing = frame()
            // frame.png is the fallback asset; the unknown path fails, so the view must show the
            // PNG instead.
            missing.setRemoteFrame(server.url("/none.svg"), "frame.png")
            waitFor { missing.imageView.drawable != null }
            assertEquals(listOf(missing.imageView), missing.shown())

            // A frame set while a download runs stays when the download ends
            val switched = frame()
            // Starts a download of g.svg and replaces it at once with a local asset, so the
            // download is still running when the new frame is set.
            switched.setRemoteFrame(server.url("/g.svg"))
            switched.setFrameAsset("frame.png")
            // A second cache entry means the g.svg download has ended; the sleep gives its
            // completion time to reach the view before the test checks that the PNG was kept.
            waitFor { File(ctx.cacheDir, "raltania_frame_cache").list()!!.size == 2 }
            Thread.sleep(200)
            waitFor { switched.imageView.drawable != null }
            assertEquals(listOf(switched.imageView), switched.shown())
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
    }

    @Test
    fun rawSvgRawLottieAndClear() {
        val view = frame()
        view.setRawSvg(" <svg><line/></svg> ")
        // The SVG setter posts its work, so the looper is idled before the asserts.
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(view.webView), view.shown())
        assertTrue(view.page().contains("<svg><line/></svg>"))
        // No idle or wait comes first: a raw Lottie string is parsed and shown before the setter
        // returns.
        view.setRawLottie(lottie)
        assertEquals(listOf(view.lottieView), view.shown())
        assertEquals(10, view.lottieView.composition!!.bounds.width())

        // Clearing hides every child and loads about:blank in the WebView; setting a Lottie frame
        // afterwards must still work.
        view.clearFrame()
        assertEquals(emptyList<View>(), view.shown())
        assertEquals("about:blank", shadowOf(view.webView).lastLoadedUrl)
        view.setRawLottie(lottie)
        assertEquals(listOf(view.lottieView), view.shown())
    }
}
