/*
 * Provides the SDK's payment entry points: it shows a payment sheet for one-off payments, verifies
 * Google Play purchase tokens with the server, creates server subscriptions and opens a WebView
 * checkout for them, and fetches the product list. Each network call reads the project id from
 * RaltaniaBase, is enqueued asynchronously, and reduces the Retrofit outcome to a Boolean plus an
 * optional id, message or list for the caller's lambda. The two listener properties live on the
 * singleton and are shared by the whole app. subscribe also replaces PaymentResultBridge.onResult,
 * which the checkout activities use to report results.
 */
package co.raltania.sdk.payments

import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import co.raltania.sdk.RaltaniaBase
import co.raltania.sdk.network.CreateSubscriptionRequest
import co.raltania.sdk.network.RaltaniaNetwork
import co.raltania.sdk.network.SdkProduct
import co.raltania.sdk.network.SubscriptionResponse
import co.raltania.sdk.network.VerifyPurchaseRequest
import co.raltania.sdk.network.VerifyPurchaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object RaltaniaPayments {
    /**
     * Because this sits on a singleton, only one listener is held at a time, and assigning a new
     * one replaces the previous listener.
     */
    var paymentCallback: ((success: Boolean, id: String?, amount: Double, currency: String, quantity: Int, responseMessage: String?) -> Unit)? = null
    var onInitiateCheckout: ((amount: Double, currency: String, quantity: Int) -> Unit)? = null

    fun pay(
        activity: FragmentActivity,
        amount: Double,
        currency: String,
        userId: String,
        email: String? = null,
        phone: String? = null,
        productName: String = "Coins",
        quantityDescription: String = "",
        showGst: Boolean = false,
        appName: String = "RaltaniaBase",
        appLogoUrl: String? = null,
        productImageUrl: String? = null,
        itemType: String? = null,
        quantity: Int? = null,
        productId: String? = null
    ) {
        // A finishing or destroyed activity makes pay return silently, so the caller gets no
        // callback in that case.
        if (activity.isFinishing || activity.isDestroyed) return
        val sheet =
            RaltaniaPaymentSheet.newInstance(
                amount,
                currency,
                userId,
                email,
                phone,
                productName,
                quantityDescription,
                showGst,
                appName,
                appLogoUrl,
                productImageUrl,
                itemType,
                quantity,
                productId
            )
        try {
            // show can throw, for example after the activity's state has been saved. The error is
            // only logged, so no callback reports this failure.
            sheet.show(activity.supportFragmentManager, "RaltaniaPayment")
        } catch (e: Exception) {
            Log.e("RaltaniaPayments", "Failed to show RaltaniaPayment sheet: ${e.message}")
        }
    }


    fun verifyGooglePlayPurchase(purchaseToken: String, productId: String, userId: String, callback: (Boolean, String?) -> Unit) {
        val projectId = RaltaniaBase.getProjectId()
        val request = VerifyPurchaseRequest(purchaseToken, productId, userId)
        
        RaltaniaNetwork.api.verifyPurchase(projectId, request).enqueue(object : Callback<VerifyPurchaseResponse> {
            override fun onResponse(call: Call<VerifyPurchaseResponse>, response: Response<VerifyPurchaseResponse>) {
                // Success needs both an HTTP 2xx status and success == true in the body. A 200
                // response whose body is missing or has success false counts as a failure, and
                // transaction_id may still be null on success.
                if (response.isSuccessful && response.body()?.success == true) {
                    callback(true, response.body()?.transaction_id)
                } else {
                    callback(false, null)
                }
            }
            override fun onFailure(call: Call<VerifyPurchaseResponse>, t: Throwable) {
                // Network errors are reported exactly like server rejections, as (false, null),
                // and the Throwable is discarded.
                callback(false, null)
            }
        })
    }

    /**
     * Create a subscription on the server and launch the WebView checkout.
     */
    fun subscribe(activity: FragmentActivity, userId: String, productId: String, gateway: String = "razorpay", callback: (Boolean, String?) -> Unit) {
        val projectId = RaltaniaBase.getProjectId()
        val request = CreateSubscriptionRequest(userId, productId, gateway)
        
        RaltaniaNetwork.api.createSubscription(projectId, request).enqueue(object : Callback<SubscriptionResponse> {
            override fun onResponse(call: Call<SubscriptionResponse>, response: Response<SubscriptionResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val subData = response.body()!!
                    
                    // Set bridge callback
                    PaymentResultBridge.onResult = { success, _, desc ->
                        callback(success, desc)
                    }
                    
                    // Launch WebView
                    val intent = Intent(activity, PaymentWebviewActivity::class.java)
                    // The subscription's short_url is handed to the WebView activity under the
                    // "url" extra.
                    intent.putExtra("url", subData.short_url)
                    activity.startActivityForResult(intent, 1001) // RequestCode for webview
                } else {
                    // Non-2xx responses carry only the status code, for example "Server Error:
                    // 500".
                    callback(false, "Server Error: ${response.code()}")
                }
            }
            override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
                callback(false, t.message)
            }
        })
    }

    fun getProducts(callback: (Boolean, List<SdkProduct>?) -> Unit) {
        val projectId = RaltaniaBase.getProjectId()
        RaltaniaNetwork.api.getProducts(projectId, true)
            .enqueue(object : Callback<List<SdkProduct>> {
                override fun onResponse(call: Call<List<SdkProduct>>, response: Response<List<SdkProduct>>) {
                    if (response.isSuccessful) {
                        // A successful status can still carry a null body, so callers can receive
                        // (true, null).
                        callback(true, response.body())
                    } else {
                        callback(false, null)
                    }
                }

                override fun onFailure(call: Call<List<SdkProduct>>, t: Throwable) {
                    callback(false, null)
                }
            })
    }
}
