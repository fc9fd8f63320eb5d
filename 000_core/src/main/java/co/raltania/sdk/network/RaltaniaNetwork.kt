package co.raltania.sdk.network

import android.os.Handler
import android.os.Looper
import co.raltania.sdk.RaltaniaBase
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the one Retrofit [RaltaniaApi] of the SDK, built with Gson on [RaltaniaBase.getBaseUrl].
 * It is made on first use after set-up and made again when that address changes; it calls back on
 * the main thread.
 */
object RaltaniaNetwork {

    private var built: Pair<String, RaltaniaApi>? = null

    @JvmStatic
    val api: RaltaniaApi
        @Synchronized get() {
            val baseUrl = RaltaniaBase.getBaseUrl()
            val current = built?.takeIf { it.first == baseUrl } ?: Pair(
                baseUrl,
                Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callers touch views in their callbacks, so answers always come on the main thread
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .build()
                    .create(RaltaniaApi::class.java)
            )
            built = current
            return current.second
        }
}
