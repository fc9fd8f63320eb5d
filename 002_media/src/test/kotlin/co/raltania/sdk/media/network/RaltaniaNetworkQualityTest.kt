/*
 * Checks how the network type comes from the active network's transport and downstream bandwidth,
 * and how select picks among quality variants for that type. on replaces the active network's
 * capabilities with one transport and one bandwidth, then reads back the type.
 */
package co.raltania.sdk.media.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import co.raltania.sdk.media.network.RaltaniaNetworkType.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class RaltaniaNetworkQualityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)!!

    private fun on(transport: Int, kbps: Int = 0): RaltaniaNetworkType {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).setLinkDownstreamBandwidthKbps(kbps)
        // The capabilities are attached to the current active network, which is the network
        // getNetworkType is expected to read.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        return RaltaniaNetworkQuality.getNetworkType(ctx)
    }

    @Test
    fun typesFollowTransportAndBandwidth() {
        assertEquals(WIFI, on(TRANSPORT_WIFI))
        assertEquals(WIFI, on(TRANSPORT_ETHERNET))
        // Cellular is split by bandwidth: 25,000 kbps counts as 5G, 5,000 as 4G and 3,000 as 3G or
        // less.
        assertEquals(CELLULAR_5G, on(TRANSPORT_CELLULAR, 25_000))
        assertEquals(CELLULAR_4G, on(TRANSPORT_CELLULAR, 5_000))
        assertEquals(CELLULAR_3G_OR_LESS, on(TRANSPORT_CELLULAR, 3_000))
        // A transport that is neither Wi-Fi, Ethernet nor cellular counts as offline.
        assertEquals(OFFLINE, on(TRANSPORT_BLUETOOTH))
        // With no active network info, the type is OFFLINE whatever capabilities were set before.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(OFFLINE, RaltaniaNetworkQuality.getNetworkType(ctx))
    }

    @Test
    fun selectFallsBackWhenVariantsAreNull() {
        on(TRANSPORT_WIFI)
        // On Wi-Fi with the first variant null, the second is returned.
        assertEquals("m", RaltaniaNetworkQuality.select(ctx, null, "m", "l"))
        on(TRANSPORT_CELLULAR, 5_000)
        // On 4G with the second variant null, the first is used instead.
        assertEquals("h", RaltaniaNetworkQuality.select(ctx, "h", null, "l"))
        on(TRANSPORT_CELLULAR, 100)
        // On slow cellular with no third variant given, the second is used.
        assertEquals("m", RaltaniaNetworkQuality.select(ctx, "h", "m"))
        shadowOf(cm).setActiveNetworkInfo(null)
        // Offline with only one variant given still returns that variant.
        assertEquals("h", RaltaniaNetworkQuality.select(ctx, "h"))
        assertEquals("", RaltaniaNetworkQuality.select(ctx, null))
    }
}
