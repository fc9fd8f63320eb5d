/*
 * Classifies the active connection into a RaltaniaNetworkType, then select uses that type to pick
 * one of up to three URL variants. select calls getNetworkType on every call and keeps no state,
 * then follows a fallback order set by the preferred tier.
 */
package co.raltania.sdk.media.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object RaltaniaNetworkQuality {

    /**
     * Detects current network type.
     */
    fun getNetworkType(context: Context): RaltaniaNetworkType {
        // A missing connectivity service is treated as no network rather than as an error.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return RaltaniaNetworkType.OFFLINE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return RaltaniaNetworkType.OFFLINE
            val caps = cm.getNetworkCapabilities(network) ?: return RaltaniaNetworkType.OFFLINE
            return when {
                // Ethernet is grouped with Wi-Fi, so wired links get the high variant.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> RaltaniaNetworkType.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    val kbps = caps.linkDownstreamBandwidthKbps
                    when {
                        // Bounds are strict: 25,000 kbps gives CELLULAR_5G, 5,000 gives
                        // CELLULAR_4G, and exactly 3,000 falls to CELLULAR_3G_OR_LESS.
                        kbps > 20_000 -> RaltaniaNetworkType.CELLULAR_5G
                        kbps > 3_000  -> RaltaniaNetworkType.CELLULAR_4G
                        else          -> RaltaniaNetworkType.CELLULAR_3G_OR_LESS
                    }
                }
                else -> RaltaniaNetworkType.OFFLINE
            }
        } else {
            @Suppress("DEPRECATION")
            val info = cm.activeNetworkInfo
            return when {
                info == null || !info.isConnected -> RaltaniaNetworkType.OFFLINE
                // Below API 23 bandwidth is not read, so every connected link that is not Wi-Fi,
                // Ethernet included, reports CELLULAR_4G.
                info.type == ConnectivityManager.TYPE_WIFI -> RaltaniaNetworkType.WIFI
                else -> RaltaniaNetworkType.CELLULAR_4G
            }
        }
    }

    /**
     * Returns the appropriate URL variant for the current connection,
     * falling back to the other variants (or an empty string) when the preferred one is null.
     *
     * ```kotlin
     * imageView.load(RaltaniaNetworkQuality.select(
     *     context,
     *     high   = "https://cdn.example.com/banner-2x.enc",
     *     medium = "https://cdn.example.com/banner-1x.enc",
     *     low    = "https://cdn.example.com/banner-small.enc"
     * ))
     * ```
     */
    fun select(
        context: Context,
        high: String?,
        medium: String? = null,
        low: String? = null
    ): String {
        return when (getNetworkType(context)) {
            RaltaniaNetworkType.WIFI,
            RaltaniaNetworkType.CELLULAR_5G         -> high ?: medium ?: low ?: ""
            // Medium is tried first, then high before low: with medium null, high "a" and low "b",
            // this returns "a".
            RaltaniaNetworkType.CELLULAR_4G         -> medium ?: high ?: low ?: ""
            RaltaniaNetworkType.CELLULAR_3G_OR_LESS -> low ?: medium ?: high ?: ""
            // Offline uses the same low-first order as slow cellular. If all three variants are
            // null, the result is an empty string.
            RaltaniaNetworkType.OFFLINE             -> low ?: medium ?: high ?: ""
        }
    }
}
