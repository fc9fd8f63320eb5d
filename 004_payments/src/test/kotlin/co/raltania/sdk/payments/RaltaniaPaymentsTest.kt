/*
 * Robolectric tests of RaltaniaPayments against a RaltaniaStubServer made fresh for each test:
 * setUp hands its base URL to RaltaniaBase.init and tearDown closes it. Each call reports through
 * a callback, and each assertion hands awaitMain a lambda that reads the value that callback
 * stored. The subscribe test follows one order through a checkout run that returns unpaid, then a
 * POST that pays it on the server, then a second run of the same intent that returns the
 * transaction id.
 */
package co.raltania.sdk.payments

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import co.raltania.sdk.RaltaniaBase
import co.raltania.sdk.RaltaniaStubServer
import co.raltania.sdk.network.SdkProduct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RaltaniaPaymentsTest {

    private val server = RaltaniaStubServer()

    @Before
    fun setUp() = RaltaniaBase.init("demo", server.baseUrl, server.baseUrl)

    @After
    fun tearDown() = server.close()

    @Test
    fun getProductsListsActiveProductsAndFailsWithServerDown() {
        var result: Pair<Boolean, List<SdkProduct>?>? = null
        RaltaniaPayments.getProducts { ok, products -> result = ok to products }
        assertEquals(listOf("coins_100", "vip_monthly"), awaitMain { result }.second!!.map { it.id })

        // Closing the server leaves the next getProducts call nothing to reach, and resetting
        // result keeps the following awaitMain from returning the first call's pair.
        server.close()
        result = null
        RaltaniaPayments.getProducts { ok, products -> result = ok to products }
        assertEquals(false to null, awaitMain { result })
    }

    @Test
    fun verifyGooglePlayPurchaseIsUnpaid() {
        var result: Pair<Boolean, String?>? = null
        RaltaniaPayments.verifyGooglePlayPurchase("token", "coins_100", "user1") { ok, id -> result = ok to id }
        assertEquals(false to null, awaitMain { result })
    }

    @Test
    fun subscribeOpensTheCheckoutPageAndReportsItsReturn() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val results = mutableListOf<Pair<Boolean, String?>>()
        RaltaniaPayments.subscribe(host, "user1", "vip_monthly") { ok, id -> results += ok to id }
        val started = awaitMain { shadowOf(host).nextStartedActivityForResult }
        assertEquals(1001, started.requestCode)
        val url = started.intent.getStringExtra("url")!!
        assertTrue(url.startsWith(server.baseUrl + "checkout/"))

        // Nobody paid: the page returns unpaid
        val unpaid = runWebCheckout(started.intent)
        assertEquals(listOf(false to null), results)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unpaid).resultCode)
        assertTrue(unpaid.isFinishing)

        // The last path segment of the checkout URL names the order, so a URL ending in
        // checkout/42 posts to test/orders/42/pay; the reply's transaction_id is what the paid run
        // must report.
        val txn = backend(server.baseUrl + "test/orders/" + url.substringAfterLast('/') + "/pay", "POST")
            .getString("transaction_id")
        val paid = runWebCheckout(started.intent)
        assertEquals(true to txn, results[1])
        assertEquals(Activity.RESULT_OK, shadowOf(paid).resultCode)
        assertEquals(txn, shadowOf(paid).resultIntent.getStringExtra("transaction_id"))

        // getOrNull(2) stays null until a third result arrives, and the unknown product comes back
        // as false with the 404 text in the id slot.
        RaltaniaPayments.subscribe(host, "user1", "no_such_product") { ok, id -> results += ok to id }
        assertEquals(false to "Server Error: 404", awaitMain { results.getOrNull(2) })
    }
}
