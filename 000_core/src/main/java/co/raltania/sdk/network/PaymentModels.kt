package co.raltania.sdk.network

// Field names are the backend's JSON keys, as Gson reads and writes them.

/** The project's enabled gateway ids, the global GST setting and the per-gateway GST settings. */
data class GatewayResponse(
    val gateways: List<String>?,
    val gst_enabled: Boolean?,
    val gst_rate: Double?,
    val gateways_config: List<GatewayConfig>?
)

data class GatewayConfig(
    val gateway: String,
    val gst_enabled: Boolean,
    val gst_rate: Double
)

data class CreateOrderRequest(
    val gateway_id: String,
    val amount: Double,
    val currency: String,
    val user_id: String,
    val item_type: String? = null,
    val quantity: Int? = null,
    val email: String? = null,
    val phone: String? = null,
    val product_id: String? = null
)

/** An order made by the backend; [amount] is in rupees. */
data class OrderResponse(
    val order_id: String?,
    val key_id: String?,
    val amount: Double?,
    val payment_url: String?,
    val payment_session_id: String?,
    val txn_id: String?
)

data class VerifyPurchaseRequest(
    val purchaseToken: String,
    val productId: String,
    val userId: String
)

data class VerifyPurchaseResponse(
    val success: Boolean,
    val transaction_id: String?
)

data class CreateSubscriptionRequest(
    val userId: String,
    val productId: String,
    val gateway: String
)

/** [short_url] is the checkout page of the new subscription. */
data class SubscriptionResponse(
    val short_url: String?
)

data class SdkProduct(
    val id: String,
    val name: String,
    val price: Double,
    val currency: String
)
