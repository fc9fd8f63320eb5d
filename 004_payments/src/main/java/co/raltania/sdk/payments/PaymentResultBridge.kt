package co.raltania.sdk.payments

/**
 * Lightweight global bridge that holds the pending result callback.
 */
object PaymentResultBridge {
    var onResult: ((success: Boolean, code: Int, result: String?) -> Unit)? = null
}
