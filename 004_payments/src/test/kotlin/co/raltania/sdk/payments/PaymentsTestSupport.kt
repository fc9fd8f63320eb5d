package co.raltania.sdk.payments

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Pumps the main looper (where Retrofit answers) until [value] gives something, for up to 10 s. */
fun <T> awaitMain(value: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("Timed out")
}

/** Calls the stand-in backend directly, as only a test may. */
fun backend(url: String, method: String = "GET"): JSONObject {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = method
    return JSONObject(conn.inputStream.bufferedReader().readText())
}

/**
 * Runs PaymentWebviewActivity on [intent] and lets its page go where the backend's checkout page
 * sends a browser (a redirect to the return address), as a real WebView would report it.
 */
fun runWebCheckout(intent: Intent): PaymentWebviewActivity {
    val activity = Robolectric.buildActivity(PaymentWebviewActivity::class.java, intent).setup().get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val page = URL(shadowOf(webView).lastLoadedUrl).openConnection() as HttpURLConnection
    page.instanceFollowRedirects = false
    shadowOf(webView).webViewClient.onPageStarted(webView, page.getHeaderField("Location"), null)
    return activity
}
