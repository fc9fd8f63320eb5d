/*
 * Shows a checkout sheet for an amount passed in the launching Intent, splits it into base price
 * and tax, and lets the user pick a payment gateway loaded from the backend. The flow starts in
 * onCreate, then fetchGateways fills the list and preselects the first gateway. A Pay tap runs
 * createOrderAndPay, which asks the backend for an order and routes on the chosen gateway id.
 * Razorpay ends through onPaymentSuccess or onPaymentError, while google_play returns to the
 * caller at once. selectedGatewayId links the list, the Pay button and the routing, and
 * resetButton turns Pay back on after failures.
 */
package co.raltania.sdk.payments

import android.app.Activity
import android.content.Intent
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

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.raltania.sdk.RaltaniaBase
import co.raltania.sdk.network.CreateOrderRequest
import co.raltania.sdk.network.GatewayResponse
import co.raltania.sdk.network.OrderResponse
import co.raltania.sdk.network.RaltaniaNetwork

import com.razorpay.Checkout
import com.razorpay.PaymentResultListener

import kotlin.math.roundToInt

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentSheetActivity : AppCompatActivity(), PaymentResultListener {

    lateinit var rvGateways: RecyclerView
    lateinit var btnPay: Button
    private lateinit var tvCoinAmount: TextView
    private lateinit var tvBasePrice: TextView
    private lateinit var tvGst: TextView
    private lateinit var tvTotalPayable: TextView

    private var amount = 0.0
    private var currency = "INR"
    private var userId = ""
    /**
     * Null until gateways load or a row is tapped; the Pay click stops while it is null, and
     * createOrderAndPay relies on that for its non-null assertion.
     */
    var selectedGatewayId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_sheet)
        
        // Optimize Razorpay launch speed
        Checkout.preload(applicationContext)
        
        // System window animation style
        window.setWindowAnimations(android.R.style.Animation_InputMethod)

        // A missing amount extra gives 0.0, so the breakdown shows zeros and the order is
        // requested for zero.
        amount = intent.getDoubleExtra("amount", 0.0)
        currency = intent.getStringExtra("currency") ?: "INR"
        userId   = intent.getStringExtra("userId") ?: ""

        rvGateways = findViewById(R.id.rv_gateways)
        btnPay = findViewById(R.id.btn_pay)
        
        // Setup pricing breakdown
        tvCoinAmount = findViewById(R.id.tv_coin_amount)
        tvBasePrice = findViewById(R.id.tv_base_price)
        tvGst = findViewById(R.id.tv_gst)
        tvTotalPayable = findViewById(R.id.tv_total_payable)

        // The amount is treated as already including 18 percent tax: for 118.0 the base is 100.00
        // and the tax 18.00.
        val basePrice = amount / 1.18
        val gst = amount - basePrice
        // Coins use only the whole-number part of the amount, so 99.99 gives 99 * 4 = 396 coins
        // and 118.0 gives 472.
        val coins = (amount.toInt() * 4)

        tvCoinAmount.text = "$coins Coins"
        tvBasePrice.text = "₹" + "%.2f".format(basePrice)
        tvGst.text = "₹" + "%.2f".format(gst)
        tvTotalPayable.text = "₹" + "%.2f".format(amount)
        
        rvGateways.layoutManager = LinearLayoutManager(this)
        // Gateways load asynchronously, so Pay can be tapped before they arrive, and the null
        // check below catches that.
        fetchGateways(emptyList())

        btnPay.setOnClickListener {
            if (selectedGatewayId == null) {
                Toast.makeText(this, "Please select a payment method", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            createOrderAndPay()
        }
    }

    /**
     * An unsuccessful HTTP reply leaves the screen unchanged, while a network failure only shows a
     * toast.
     */
    private fun fetchGateways(upiApps: List<UpiApp>) {
        val projectId = RaltaniaBase.getProjectId()
        RaltaniaNetwork.api.getEnabledGateways(projectId).enqueue(object : Callback<GatewayResponse> {
            override fun onResponse(call: Call<GatewayResponse>, response: Response<GatewayResponse>) {
                if (response.isSuccessful) {
                    val gateways = response.body()?.gateways ?: emptyList()
                    val list = ArrayList<Any>()
                    list.addAll(gateways)

                    // The first gateway is preselected to match the adapter's starting selectedPos
                    // of 0, so the checked radio and the stored id agree.
                    if (gateways.isNotEmpty()) {
                        selectedGatewayId = gateways[0]
                        btnPay.isEnabled = true
                        btnPay.alpha = 1.0f
                    }

                    rvGateways.adapter = GatewayAdapter(list) { selection ->
                        selectedGatewayId = selection as String
                        btnPay.isEnabled = true
                        btnPay.alpha = 1.0f
                    }
                }
            }
            override fun onFailure(call: Call<GatewayResponse>, t: Throwable) {
                Toast.makeText(this@PaymentSheetActivity, "Error loading gateways", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun createOrderAndPay() {
        // Pay is disabled first so a second tap cannot start another order while this request is
        // in flight.
        btnPay.isEnabled = false
        btnPay.text = "Processing..."

        val projectId = RaltaniaBase.getProjectId()
        val request = CreateOrderRequest(
            gateway_id = selectedGatewayId!!,
            amount = amount,
            currency = currency,
            user_id = userId
        )

        RaltaniaNetwork.api.createOrder(projectId, request).enqueue(object : Callback<OrderResponse> {
            override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                if (response.isSuccessful) {
                    val order = response.body()
                    // The gateway id is read when the response arrives, not when the request was
                    // sent.
                    when (selectedGatewayId) {
                        "razorpay" -> launchRazorpayNative(order)
                        "google_play" -> {
                            // Google Play gets no checkout here; the caller receives RESULT_OK
                            // with status pending_gp and must finish the purchase itself.
                            setResult(Activity.RESULT_OK, Intent().putExtra("status", "pending_gp"))
                            finish()
                        }
                        // This activity checks out no other gateway, so the user picks another
                        else -> {
                            Toast.makeText(this@PaymentSheetActivity, "This payment method is not available here", Toast.LENGTH_SHORT).show()
                            resetButton()
                        }
                    }
                } else {
                    resetButton()
                }
            }
            override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                resetButton()
            }
        })
    }

    /**
     * Opens the native Razorpay sheet with the key and order id returned by the backend; the
     * outcome arrives through this activity's PaymentResultListener methods.
     */
    private fun launchRazorpayNative(order: OrderResponse?) {
        val checkout = Checkout()
        checkout.setKeyID(order?.key_id)

        try {
            val options = JSONObject().apply {
                put("name", "RaltaniaBase")
                put("description", "Premium Purchase")
                put("image", "https://s3.amazonaws.com/rzp-mobile/images/rzp.png")
                put("order_id", order?.order_id)
                put("theme.color", "#2563EB")
                
                // Fall back to the requested amount if the order has none
                val finalAmount = order?.amount ?: amount
                // Razorpay takes amounts in the smallest currency unit; rounding instead of
                // truncating keeps a product like 49998.9999 from becoming 49998.
                put("amount", (finalAmount * 100).roundToInt()) 
                
                put("retry", JSONObject().apply { 
                    put("enabled", true)
                    put("max_count", 4)
                })
            }
            checkout.open(this, options)
        } catch (e: Exception) {
            // Errors while building the options or opening the sheet are logged, and Pay is
            // enabled again so the user can retry.
            Log.e("Razorpay", "Error in starting Razorpay Checkout", e)
            resetButton()
        }
    }

    override fun onPaymentSuccess(razorpayPaymentId: String?) {
        setResult(Activity.RESULT_OK, Intent().putExtra("transaction_id", razorpayPaymentId))
        finish()
    }

    override fun onPaymentError(code: Int, response: String?) {
        Log.e("Razorpay", "Error: $code - $response")
        Toast.makeText(this, "Payment Failed: $response", Toast.LENGTH_LONG).show()
        resetButton()
    }

    /**
     * Restores the Pay label and enabled state after a failed attempt; the alpha set when gateways
     * loaded stays as it was.
     */
    private fun resetButton() {
        btnPay.isEnabled = true
        btnPay.text = "Pay Securely"
    }

    /**
     * Shows gateway ids with a single-choice radio on each row; items are cast to String when
     * bound, so the list must hold only strings.
     */
    inner class GatewayAdapter(
        private val list: List<Any>,
        private val onSelect: (Any) -> Unit
    ) : RecyclerView.Adapter<GatewayAdapter.VH>() {
        private var selectedPos = 0
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tv_name)
            val icon: ImageView = v.findViewById(R.id.iv_logo)
            val rb: RadioButton = v.findViewById(R.id.rb_select)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_gateway, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            val id = item as String
            // Underscores become spaces and the first letter is uppercased, so google_play
            // displays as Google play.
            holder.name.text = id.replace("_", " ").capitalize()
            holder.icon.setImageResource(android.R.drawable.ic_menu_agenda)
            holder.rb.isChecked = selectedPos == position
            holder.itemView.setOnClickListener {
                // The holder's current position is read at tap time, and notifyDataSetChanged then
                // redraws every row so only the tapped row stays checked.
                selectedPos = holder.adapterPosition
                notifyDataSetChanged()
                onSelect(item)
            }
        }
        override fun getItemCount() = list.size
    }
}
