package co.raltania.sdk.media.network

/**
 * Raltania SDK — Network Type
 *
 * Simplified connection type used to pick a URL variant in [RaltaniaNetworkQuality.select].
 */
enum class RaltaniaNetworkType {
    /** Wi-Fi or Ethernet connection. The high quality variant is preferred. */
    WIFI,
    /** Cellular with downstream bandwidth above 20 Mbps. The high quality variant is preferred. */
    CELLULAR_5G,
    /** Cellular with downstream bandwidth above 3 Mbps. The medium quality variant is preferred. */
    CELLULAR_4G,
    /** Slower cellular connection. The low quality variant is preferred. */
    CELLULAR_3G_OR_LESS,
    /** No usable network. The low quality variant is preferred. */
    OFFLINE
}
