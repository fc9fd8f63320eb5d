/*
 * Signs a URL with a key and checks that verification fails for another key, a changed path, a
 * moved expiry, an expired signature or no signature. It then checks how a token is appended.
 */
package co.raltania.sdk.media.security

import co.raltania.sdk.media.security.RaltaniaSecureMedia.isUrlValid
import co.raltania.sdk.media.security.RaltaniaSecureMedia.signUrl
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RaltaniaSecureMediaTest {
    private val base = "https://cdn.test/v.mp4"

    @Test
    fun signedUrlVerifiesUntilTamperedOrExpired() {
        val signed = signUrl(base, "key")
        assertTrue(isUrlValid(signed, "key"))
        assertFalse(isUrlValid(signed, "other"))
        assertFalse(isUrlValid(signed.replace("v.mp4", "w.mp4"), "key"))
        // Pushing the expiry 9 later without signing again must break the signature.
        assertFalse(isUrlValid(signed.replace(Regex("expires=(\\d+)")) { "expires=${it.groupValues[1].toLong() + 9}" }, "key"))
        // A lifetime of -10 yields a URL that is already expired.
        assertFalse(isUrlValid(signUrl(base, "key", -10), "key"))
        assertFalse(isUrlValid(base, "key"))
        // An existing query gets the token appended with &.
        assertEquals("$base?a=1&t=x", RaltaniaSecureMedia.attachToken("$base?a=1", "x", "t"))
    }
}
