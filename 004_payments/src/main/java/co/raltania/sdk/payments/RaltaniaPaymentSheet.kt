/*
 * Shows a bottom-sheet checkout that prices a purchase, lists the payment gateways the backend
 * enables for the project, creates an order and hands payment off to a gateway-specific screen.
 * Arguments from newInstance are read in onViewCreated; fetchGateways then fills the list and sets
 * the chosen gateway, GST flag and rate. Both setupPriceDetails and createOrderAndPay read those
 * values. The Razorpay and Cashfree screens report back through PaymentResultBridge.onResult into
 * handlePaymentResult, while the web checkout reports through onActivityResult; both paths end in
 * onPaymentSuccess, showError or showCancel. showState switches among four overlaid panels,
 * leaving only the named one visible.
 */
package co.raltania.sdk.payments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.raltania.sdk.RaltaniaBase
import co.raltania.sdk.network.CreateOrderRequest
import co.raltania.sdk.network.GatewayConfig
import co.raltania.sdk.network.GatewayResponse
import co.raltania.sdk.network.OrderResponse
import co.raltania.sdk.network.RaltaniaNetwork
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.razorpay.Checkout
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The four layout fields are sibling panels toggled by showState. The other view fields are bound
 * once in initializeViews and must not be read before onViewCreated runs it.
 */
class RaltaniaPaymentSheet : BottomSheetDialogFragment() {

    private lateinit var layoutCheckout: View
    private lateinit var layoutLoading: View
    private lateinit var layoutSuccess: View
    private lateinit var layoutError: View
    
    /**
     * Internal so code elsewhere in the module can reach the gateway list. A new adapter is
     * installed on every successful gateway fetch.
     */
    internal lateinit var rvGateways: RecyclerView
    private lateinit var btnPay: Button
    
    private lateinit var tvCoinAmount: TextView
    private lateinit var tvBasePrice: TextView
    private lateinit var tvGst: TextView
    private lateinit var tvTotalPayable: TextView
    private lateinit var tvBaseLabel: TextView

    private lateinit var tvSuccessMsg: TextView
    private lateinit var btnSuccessDone: Button

    private lateinit var tvErrorTitle: TextView
    private lateinit var tvErrorMsg: TextView
    private lateinit var btnRetry: Button

    /**
     * Base price before GST, in the currency's major unit. launchRazorpay's fallback multiplies it
     * by 100, so 1.5 becomes 150.
     */
    private var amount: Double = 0.0
    private var currency: String = "INR"
    private var userId: String = ""
    private var email: String? = null
    private var phone: String? = null
    private var productName: String = "Coins"
    /**
     * When empty, setupPriceDetails builds the headline from amount and productName instead.
     */
    private var quantityDesc: String = ""
    
    /**
     * Set to the first gateway after the fetch and again on each row tap. createOrderAndPay
     * asserts it is non-null, which the pay button's check guarantees, and the launch branch
     * compares it to razorpay and cashfree.
     */
    internal var selectedGatewayId: String? = null
    /**
     * Starts from the showGst argument but is overwritten once gateways load, either by the first
     * gateway's config or by the response's global flag. Pricing and the order amount both read
     * it, so the shown total and the ordered amount use the same flag and rate.
     */
    internal var showGst: Boolean = false
    internal var gstRate: Double = 18.0
    /**
     * Per-gateway GST overrides from the gateway response. A gateway with no entry falls back to
     * the response's global values.
     */
    internal var gatewayConfigs: List<GatewayConfig> = emptyList()
    private var appName: String = "RaltaniaBase"
    private var appLogoUrl: String? = null
    private var productImageUrl: String? = null
    
    // Optional product fields
    private var itemType: String? = null
    /**
     * Null means the caller passed no quantity. Callbacks to the host report a missing quantity as
     * 0.
     */
    private var quantity: Int? = null
    private var productId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_raltania_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reading arguments must come before initializeViews, which shows or hides the GST row
        // from showGst. Bundle.getString with a default also returns that default when newInstance
        // stored null, so currency, userId, productName, quantityDesc and appName end up non-null
        // here.
        arguments?.let {
            amount = it.getDouble("amount", 0.0)
            currency = it.getString("currency", "INR")
            userId = it.getString("userId", "")
            email = it.getString("email")
            phone = it.getString("phone")
            productName = it.getString("productName", "Coins")
            quantityDesc = it.getString("quantityDesc", "")
            showGst = it.getBoolean("showGst", false)
            appName = it.getString("appName", "RaltaniaBase")
            appLogoUrl = it.getString("appLogoUrl")
            productImageUrl = it.getString("productImageUrl")

            itemType = it.getString("itemType")
            // containsKey separates an absent quantity from a real 0, since getInt alone would
            // return 0 for both.
            quantity = if (it.containsKey("quantity")) it.getInt("quantity") else null
            productId = it.getString("productId")
        }

        // Order matters: views must be bound before setupPriceDetails writes to them, and
        // fetchGateways needs rvGateways to attach its layout manager.
        initializeViews(view)
        setupPriceDetails()
        fetchGateways()

        productImageUrl?.let {
            Glide.with(this).load(it).into(view.findViewById<ImageView>(R.id.iv_product_icon))
        }
        
        // Warm up Razorpay SDK
        Checkout.preload(requireContext().applicationContext)
    }

    private fun initializeViews(v: View) {
        layoutCheckout = v.findViewById(R.id.layout_checkout)
        layoutLoading = v.findViewById(R.id.layout_loading)
        layoutSuccess = v.findViewById(R.id.layout_success)
        layoutError = v.findViewById(R.id.layout_error)
        
        rvGateways = v.findViewById(R.id.rv_gateways)
        btnPay = v.findViewById(R.id.btn_pay)
        
        tvCoinAmount = v.findViewById(R.id.tv_coin_amount)
        tvBasePrice = v.findViewById(R.id.tv_base_price)
        tvGst = v.findViewById(R.id.tv_gst)
        tvTotalPayable = v.findViewById(R.id.tv_total_payable)
        tvBaseLabel = v.findViewById(R.id.tv_base_label)
        // This first visibility pass uses the argument value. setupPriceDetails repeats it after a
        // gateway config may have changed showGst.
        v.findViewById<View>(R.id.layout_gst).visibility = if (showGst) View.VISIBLE else View.GONE

        tvSuccessMsg = v.findViewById(R.id.tv_success_msg)
        btnSuccessDone = v.findViewById(R.id.btn_success_done)

        tvErrorTitle = v.findViewById(R.id.tv_error_title)
        tvErrorMsg = v.findViewById(R.id.tv_error_msg)
        btnRetry = v.findViewById(R.id.btn_retry)

        // Pay is blocked until a gateway is chosen, which is what makes the non-null assertion in
        // createOrderAndPay hold.
        btnPay.setOnClickListener {
            if (selectedGatewayId == null) {
                Toast.makeText(context, "Please select a payment method", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            createOrderAndPay()
        }

        btnSuccessDone.setOnClickListener { dismiss() }
        // Retry returns to the checkout panel without refetching gateways or clearing the
        // selection, so the next tap reuses the same gateway and GST settings.
        btnRetry.setOnClickListener { showState("checkout") }
    }

    /**
     * Derives GST and total from amount and the current showGst and gstRate. With amount 100 and
     * GST on at 18, gst is 18.0 and the rows read Subtotal ₹100.00, ₹18.00 and ₹118.00. With GST
     * off, gst is 0 and the label reads Price.
     */
    internal fun setupPriceDetails() {
        val base = amount
        val gst = if (showGst) base * (gstRate / 100) else 0.0
        val total = base + gst

        view?.findViewById<View>(R.id.layout_gst)?.visibility = if (showGst) View.VISIBLE else View.GONE
        // Without a description, the headline is amount truncated to an integer times 4, so 49.99
        // with productName Coins reads 196 Coins.
        tvCoinAmount.text = if (quantityDesc.isNotEmpty()) quantityDesc else "${amount.toInt() * 4} $productName"
        tvBaseLabel.text = if (showGst) "Subtotal" else "Price"
        tvBasePrice.text = "₹${String.format("%.2f", base)}"
        tvGst.text = "₹${String.format("%.2f", gst)}"
        tvTotalPayable.text = "₹${String.format("%.2f", total)}"
    }

    /**
     * Any value other than the four names hides every panel.
     */
    private fun showState(state: String) {
        layoutCheckout.visibility = if (state == "checkout") View.VISIBLE else View.GONE
        layoutLoading.visibility = if (state == "loading") View.VISIBLE else View.GONE
        layoutSuccess.visibility = if (state == "success") View.VISIBLE else View.GONE
        layoutError.visibility = if (state == "error") View.VISIBLE else View.GONE
    }

    /**
     * Installs the layout manager before the request so the list can lay out once the adapter
     * arrives. On failure, the sheet switches to the error panel only if it is still added. A
     * non-successful HTTP status leaves the list without an adapter and the checkout panel as it
     * was.
     */
    private fun fetchGateways() {
        val pid = RaltaniaBase.getProjectId()
        rvGateways.layoutManager = LinearLayoutManager(context)
        RaltaniaNetwork.api.getEnabledGateways(pid).enqueue(object : Callback<GatewayResponse> {
            override fun onResponse(call: Call<GatewayResponse>, response: Response<GatewayResponse>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    val gateways = body?.gateways ?: emptyList()
                    // Global GST values from the response, used for gateways with no entry of
                    // their own in gateways_config. Missing fields become false and 18.0.
                    val globalGstEnabled = body?.gst_enabled ?: false
                    val globalGstRate = body?.gst_rate ?: 18.0

                    // Selection, GST state and pricing are updated together, so the first row,
                    // which is selected by default, matches the displayed totals.
                    activity?.runOnUiThread {
                        gatewayConfigs = body?.gateways_config ?: emptyList()
                        gstRate = globalGstRate
                        
                        // Automatically select the first gateway and apply its GST config
                        if (gateways.isNotEmpty()) {
                            val firstGateway = gateways[0]
                            selectedGatewayId = firstGateway
                            // When the first gateway has no config, gstRate keeps the global rate
                            // set just above and only the flag comes from the global setting.
                            val config = gatewayConfigs.find { it.gateway == firstGateway }
                            
                            if (config != null) {
                                showGst = config.gst_enabled
                                gstRate = config.gst_rate
                            } else {
                                showGst = globalGstEnabled
                            }
                        } else {
                            showGst = globalGstEnabled
                        }
                        setupPriceDetails()
                    }

                    // The adapter's selectedPos starts at 0, matching the first gateway chosen
                    // above. Each tap reapplies that gateway's own GST settings, or both global
                    // values if it has none, and then reprices.
                    rvGateways.adapter = GatewayAdapter(gateways) { selectedId ->
                        selectedGatewayId = selectedId
                        activity?.runOnUiThread {
                            // Find specific config for this gateway and update labels immediately
                            val specificConfig = gatewayConfigs.find { it.gateway == selectedId }
                            if (specificConfig != null) {
                                showGst = specificConfig.gst_enabled
                                gstRate = specificConfig.gst_rate
                            } else {
                                showGst = globalGstEnabled
                                gstRate = globalGstRate
                            }
                            setupPriceDetails()
                        }
                    }
                }
            }
            override fun onFailure(call: Call<GatewayResponse>, t: Throwable) {
                if (isAdded) showError("Network Error", "Please check your internet connection.")
            }
        })
    }

    /**
     * Shows the loading panel, fires the host's checkout hook, then posts the order and routes the
     * response to the matching launcher. Exceptions from the hook are logged and do not stop the
     * order.
     */
    private fun createOrderAndPay() {
        showState("loading")
        
        try {
            RaltaniaPayments.onInitiateCheckout?.invoke(amount, currency, quantity ?: 0)
        } catch (e: Exception) {
            Log.e("RaltaniaPay", "Error triggering onInitiateCheckout: ${e.message}")
        }
        
        val pid = RaltaniaBase.getProjectId()
        
        // Add GST to amount if enabled for this gateway
        val finalAmount = if (showGst) amount * (1 + (gstRate / 100)) else amount

        // The amount sent includes GST when showGst is on, so 100 at 18 percent becomes about 118,
        // the same total setupPriceDetails shows.
        val req = CreateOrderRequest(
            gateway_id = selectedGatewayId!!, 
            amount = finalAmount, 
            currency = currency, 
            user_id = userId,
            item_type = itemType,
            quantity = quantity,
            email = email,
            phone = phone,
            product_id = productId
        )

        RaltaniaNetwork.api.createOrder(pid, req).enqueue(object : Callback<OrderResponse> {
            override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                // Response handling returns early once the sheet is detached, since every branch
                // touches its views or context.
                if (!isAdded) return
                
                if (response.isSuccessful) {
                    val order = response.body()
                    if (order == null) {
                        showError("Order Error", "Empty response from server")
                        return
                    }
                    
                    val url = order.payment_url
                    
                    // Only razorpay and cashfree use native screens. Any other gateway id needs a
                    // payment_url on the order, or the error panel is shown.
                    if (selectedGatewayId == "razorpay") {
                        // Direct Razorpay Integration
                        launchRazorpay(order)
                    } else if (selectedGatewayId == "cashfree") {
                        // Direct Cashfree Integration
                        launchCashfree(order)
                    } else {
                        // Standard Webview for others; without a payment page nothing can be paid
                        if (url.isNullOrEmpty()) {
                            showError("Order Error", "No payment page for this order")
                        } else {
                            launchWebview(url)
                        }
                    }
                } else {
                    // Message precedence is message, then error, then description, then the raw
                    // body with the status code. For a 400 with body {"error":"Bad amount"}, the
                    // panel reads Bad amount. An unparsable body keeps the status-code default,
                    // and an empty body gives Server Error with the code.
                    var msg = "Order failed (Code: ${response.code()})"
                    try {
                        val errorBody = response.errorBody()?.string()
                        if (!errorBody.isNullOrEmpty()) {
                            val json = JSONObject(errorBody)
                            val backendMsg = json.optString("message", "")
                            val backendErr = json.optString("error", "")
                            val description = json.optString("description", "")
                            
                            msg = when {
                                backendMsg.isNotEmpty() -> backendMsg
                                backendErr.isNotEmpty() -> backendErr
                                description.isNotEmpty() -> description
                                else -> "Technical Error (${response.code()}): $errorBody"
                            }
                        } else {
                            msg = "Server Error: ${response.code()}"
                        }
                    } catch (e: Exception) {
                        // Fallback if parsing fails
                    }
                    showError("Order Failed", msg)
                }
            }
            override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                showError("Network Error", "Please check your internet connection.")
            }
        })
    }

    /**
     * Request code 1001 ties the web result to onActivityResult.
     */
    internal fun launchWebview(url: String) {
        // The web checkout's result comes back in onActivityResult alone, not also through an
        // earlier checkout's bridge callback
        PaymentResultBridge.onResult = null
        val intent = Intent(requireContext(), PaymentWebviewActivity::class.java)
        intent.putExtra("url", url)
        startActivityForResult(intent, 1001)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK without a transaction_id extra still counts as success and reports the literal
        // SUCCESS as the id. Any other result code shows the cancel panel.
        if (requestCode == 1001) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                val txnId = data?.getStringExtra("transaction_id")
                onPaymentSuccess(txnId ?: "SUCCESS")
            } else {
                showCancel("Payment Cancelled", "The payment process was stopped.")
            }
        }
    }

    /**
     * Registers the bridge callback before starting the Razorpay screen so its result reaches
     * handlePaymentResult, then passes the key and a JSON options string. The amount option is in
     * paise: a server amount of 118.5 becomes 11850. Without a server amount, the local pre-GST
     * amount is used.
     */
    internal fun launchRazorpay(order: OrderResponse?) {
        PaymentResultBridge.onResult = { success, code, result ->
            handlePaymentResult(success, code, result)
        }
        
        val intent = Intent(requireContext(), RaltaniaRazorpayActivity::class.java)
        intent.putExtra("key", order?.key_id)
        
        val options = JSONObject()
        options.put("name", appName)
        if (appLogoUrl != null) options.put("image", appLogoUrl)
        options.put("order_id", order?.order_id)
        options.put("theme.color", "#0D9488")
        // Prefer the amount from the server's order (in paise); fall back to the local amount.
        val paiseAmount = order?.amount?.let { (it * 100).roundToInt() } ?: (amount * 100).roundToInt()
        options.put("amount", paiseAmount)
        
        val prefill = JSONObject()
        if (!email.isNullOrEmpty()) prefill.put("email", email)
        if (!phone.isNullOrEmpty()) prefill.put("contact", phone)
        // prefill is attached only when it holds at least one of email or contact.
        if (prefill.length() > 0) options.put("prefill", prefill)

        intent.putExtra("options", options.toString())
        startActivity(intent)
    }

    /**
     * Registers the same bridge callback, then starts the Cashfree screen with a session id and an
     * order id. Each falls back to order_id when the server omits the preferred field.
     */
    internal fun launchCashfree(order: OrderResponse?) {
        PaymentResultBridge.onResult = { success, code, result ->
            handlePaymentResult(success, code, result)
        }
        
        val intent = Intent(requireContext(), RaltaniaCashfreeActivity::class.java)
        
        // Use payment_session_id for SDK launch, fallback to order_id if not available
        val sessionId = order?.payment_session_id ?: order?.order_id
        
        // Use txn_id for status check, fallback to order_id
        val displayOrderId = order?.txn_id ?: order?.order_id
        
        intent.putExtra("payment_session_id", sessionId) 
        intent.putExtra("order_id", displayOrderId)
        
        // Sandbox mode is chosen when the server's key_id contains the text test. Otherwise,
        // including when key_id is null, production is used.
        val isTest = order?.key_id?.contains("test") == true
        intent.putExtra("mode", if (isTest) "SANDBOX" else "PRODUCTION")
        
        startActivity(intent)
    }

    /**
     * Turns a bridge result into a panel, and drops results that arrive after the sheet is
     * removed. Checks run in this order: success; cancellation, by code 0 or a message containing
     * cancelled in any case; a silent code -1 with no message, which leaves the current panel
     * unchanged; and finally an error message reworded for display.
     */
    private fun handlePaymentResult(success: Boolean, code: Int, result: String?) {
        if (!isAdded || isRemoving) return
        
        if (success) {
            onPaymentSuccess(result)
        } else {
            Log.e("RaltaniaPay", "Payment Result: Code=$code, Msg=$result")
            
            // Special case for CANCELLED
            if (code == 0 || result?.contains("cancelled", true) == true) {
                showCancel("Payment Cancelled", "Transaction was cancelled.")
                return
            }
            
            // Ignore silent initialization errors
            if (code == -1 && result == null) {
                Log.d("RaltaniaPay", "Ignoring silent initialization error")
                return
            }

            // Parse Razorpay specific errors if possible
            var finalMsg = result ?: "The payment could not be processed."
            // A message containing BAD_REQUEST_ERROR gets a fixed text. A JSON message shows
            // error.description, so {"error":{"description":"Card declined"}} reads Card declined,
            // while JSON without it reads a generic text. Plain text is shown unchanged.
            if (finalMsg.contains("BAD_REQUEST_ERROR")) {
                finalMsg = "Invalid payment request. Please try another method."
            } else if (finalMsg.startsWith("{")) {
                try {
                    val json = JSONObject(finalMsg)
                    finalMsg = json.optJSONObject("error")?.optString("description").takeUnless { it.isNullOrEmpty() } ?: "An unexpected error occurred."
                } catch (e: Exception) {
                    finalMsg = "Payment processing error."
                }
            }

            showError("Payment Failed", finalMsg)
        }
    }

    /**
     * Error and cancel share the error panel and differ only in title colour and retry label. Both
     * retry back to checkout.
     */
    internal fun showError(title: String, message: String) {
        showState("error")
        tvErrorTitle.text = title
        tvErrorMsg.text = message
        tvErrorTitle.setTextColor(Color.parseColor("#E53935")) // Red
        btnRetry.text = "Try Again"
    }

    private fun showCancel(title: String, message: String) {
        showState("error")
        tvErrorTitle.text = title
        tvErrorMsg.text = message
        tvErrorTitle.setTextColor(Color.parseColor("#FF9800")) // Orange
        btnRetry.text = "Select Other Method"
    }

    /**
     * Reached from both the bridge and the web result. It reports success to the host first,
     * logging rather than propagating any callback exception. Then, for a non-empty id, it starts
     * a background GET whose result is not used, and finally shows the success panel.
     */
    fun onPaymentSuccess(id: String?) {
        try {
            RaltaniaPayments.paymentCallback?.invoke(true, id, amount, currency, quantity ?: 0, null)
        } catch (e: Exception) {
            Log.e("RaltaniaPay", "Error triggering paymentCallback: ${e.message}")
        }

        // Ask the server to verify the order in the background
        if (!id.isNullOrEmpty()) {
            Thread {
                try {
                    val verifyUrl = "${RaltaniaBase.getBaseUrl()}verify/cashfree?order_id=${URLEncoder.encode(id, "UTF-8")}"
                    val url = URL(verifyUrl)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    // Reading responseCode is what sends the request and waits for the reply. The
                    // value itself is discarded, and five-second limits bound both connect and
                    // read.
                    conn.responseCode
                    conn.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }

        showState("success")
        tvSuccessMsg.text = "Order ID: $id\nYour $productName have been added to your account successfully."
    }

    /**
     * Renders gateway ids as selectable cards and tracks the one selected position. It is inner so
     * fetchGateways can create it with a callback that writes the sheet's state.
     */
    inner class GatewayAdapter(
        val list: List<String>,
        val onSelect: (String) -> Unit
    ) : RecyclerView.Adapter<VH>() {
        private var selectedPos = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gateway, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val gateway = list[position]
            // Titles replace underscores with spaces and capitalise only the first character, so
            // google_pay shows as Google pay.
            holder.name.text = gateway.replace("_", " ").replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
            }
            holder.desc.text = when(gateway) {
                "razorpay" -> "UPI, Cards, Netbanking"
                "cashfree" -> "Fast and Secure Payment"
                "google_pay" -> "Pay with Google"
                else -> "Fast Payment"
            }

            // Set Logo
            when(gateway) {
                "razorpay" -> holder.ivLogo.setImageResource(com.razorpay.R.drawable.rzp_logo)
                "google_pay" -> Glide.with(holder.itemView.context).load("https://upload.wikimedia.org/wikipedia/commons/thumb/c/c7/Google_Pay_Logo_%282020%29.svg/1200px-Google_Pay_Logo_%282020%29.svg.png").into(holder.ivLogo)
                "cashfree" -> holder.ivLogo.setImageResource(com.cashfree.pg.core.R.drawable.ic_cf_logo)
                else -> Glide.with(holder.itemView.context).load("https://img.icons8.com/color/96/wallet.png").into(holder.ivLogo)
            }

            // The radio button and the card colours both follow selectedPos, so every rebind
            // redraws the highlight.
            holder.rb.isChecked = (selectedPos == position)
            
            if (selectedPos == position) {
                holder.card.strokeColor = Color.parseColor("#0D9488")
                holder.card.setCardBackgroundColor(Color.parseColor("#F0F9F8"))
            } else {
                holder.card.strokeColor = Color.parseColor("#F0F0F0")
                holder.card.setCardBackgroundColor(Color.parseColor("#F9F9F9"))
            }

            // adapterPosition is read at click time because the bound position may be stale. The
            // full rebind clears the old highlight before onSelect reprices.
            holder.itemView.setOnClickListener {
                selectedPos = holder.adapterPosition
                notifyDataSetChanged()
                onSelect(gateway)
            }
        }
        override fun getItemCount() = list.size
    }

    /**
     * Holds the five views of one item_gateway row, looked up once per created holder.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val card: MaterialCardView = v.findViewById(R.id.root_gateway)
        val ivLogo: ImageView = v.findViewById(R.id.iv_logo)
        val name: TextView = v.findViewById(R.id.tv_name)
        val desc: TextView = v.findViewById(R.id.tv_desc)
        val rb: RadioButton = v.findViewById(R.id.rb_select)
    }

    companion object {
        /**
         * Every field read in onViewCreated is written here under the same key. Quantity is stored
         * only when non-null so the sheet can tell it was omitted.
         */
        fun newInstance(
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
        ): RaltaniaPaymentSheet {
            val frag = RaltaniaPaymentSheet()
            frag.arguments = Bundle().apply {
                putDouble("amount", amount)
                putString("currency", currency)
                putString("userId", userId)
                putString("email", email)
                putString("phone", phone)
                putString("productName", productName)
                putString("quantityDesc", quantityDescription)
                putBoolean("showGst", showGst)
                putString("appName", appName)
                putString("appLogoUrl", appLogoUrl)
                putString("productImageUrl", productImageUrl)
                putString("itemType", itemType)
                if (quantity != null) putInt("quantity", quantity)
                putString("productId", productId)
            }
            return frag
        }
    }
}
