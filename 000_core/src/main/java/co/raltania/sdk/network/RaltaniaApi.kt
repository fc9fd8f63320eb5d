package co.raltania.sdk.network

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The payments API of the Raltania backend, relative to [co.raltania.sdk.RaltaniaBase.getBaseUrl].
 * Every call is scoped to the app's project id.
 */
interface RaltaniaApi {

    @GET("projects/{projectId}/gateways")
    fun getEnabledGateways(@Path("projectId") projectId: String): Call<GatewayResponse>

    @POST("projects/{projectId}/orders")
    fun createOrder(@Path("projectId") projectId: String, @Body request: CreateOrderRequest): Call<OrderResponse>

    @POST("projects/{projectId}/purchases/verify")
    fun verifyPurchase(@Path("projectId") projectId: String, @Body request: VerifyPurchaseRequest): Call<VerifyPurchaseResponse>

    @POST("projects/{projectId}/subscriptions")
    fun createSubscription(@Path("projectId") projectId: String, @Body request: CreateSubscriptionRequest): Call<SubscriptionResponse>

    /** With [active] true, only the products on sale are listed. */
    @GET("projects/{projectId}/products")
    fun getProducts(@Path("projectId") projectId: String, @Query("active") active: Boolean): Call<List<SdkProduct>>
}
