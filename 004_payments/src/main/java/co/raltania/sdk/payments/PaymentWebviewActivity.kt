package co.raltania.sdk.payments

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import co.raltania.sdk.RaltaniaBase

private const val TAG = "RaltaniaWebPay"

/**
 * Shows the checkout page of the "url" extra in a WebView. When the page sends it to the
 * backend's return address (`<base url>payment/return`), the activity finishes with RESULT_OK and
 * "transaction_id" if the status there is "paid", with RESULT_CANCELED otherwise, and reports the
 * same outcome through PaymentResultBridge.onResult. Back press cancels.
 */
class PaymentWebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (url.startsWith("${RaltaniaBase.getBaseUrl()}payment/return")) {
                    val uri = Uri.parse(url)
                    finishWith(uri.getQueryParameter("status") == "paid", uri.getQueryParameter("transaction_id"))
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finishWith(false, null)
        })
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    private fun finishWith(paid: Boolean, transactionId: String?) {
        Log.d(TAG, "Checkout returned, paid: $paid")
        if (paid) setResult(RESULT_OK, Intent().putExtra("transaction_id", transactionId)) else setResult(RESULT_CANCELED)
        // Code 0 and the id as the description, as the Razorpay activity reports a success
        PaymentResultBridge.onResult?.invoke(paid, 0, transactionId)
        finish()
    }
}
