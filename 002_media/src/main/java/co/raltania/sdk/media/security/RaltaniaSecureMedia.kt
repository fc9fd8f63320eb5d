package co.raltania.sdk.media.security

import android.net.Uri
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Raltania SDK — Secure Media URL
 *
 * Generates and validates time-limited signed media URLs using HMAC-SHA256.
 * The signature covers the URL without its query string plus the expiry time.
 */
object RaltaniaSecureMedia {

    /**
     * Signs a media URL with a time-limited HMAC-SHA256 token.
     *
     * ```kotlin
     * val signedUrl = RaltaniaSecureMedia.signUrl(
     *     baseUrl   = "https://cdn.example.com/video.mp4.enc",
     *     secretKey = BuildConfig.MEDIA_SECRET_KEY,
     *     validitySeconds = 3600   // expires in 1 hour
     * )
     * ```
     */
    fun signUrl(
        baseUrl: String,
        secretKey: String,
        validitySeconds: Long = 3600L
    ): String {
        val expires = (System.currentTimeMillis() / 1000) + validitySeconds
        // Query parameters already on baseUrl stay in the result but are not part of the signed
        // payload.
        val base    = baseUrl.substringBefore("?")
        // For example, validitySeconds 3600 gives expires = current Unix seconds + 3600, and the
        // payload is "<url without query>:<expires>".
        val payload = "$base:$expires"
        val sig     = hmacSha256(payload, secretKey)
        return Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("expires", expires.toString())
            .appendQueryParameter("sig", sig)
            .build()
            .toString()
    }

    /**
     * Verifies a signed URL. Returns false if expired or signature is invalid.
     */
    fun isUrlValid(url: String, secretKey: String): Boolean {
        return try {
            val uri     = Uri.parse(url)
            val expires = uri.getQueryParameter("expires")?.toLongOrNull() ?: return false
            val sig     = uri.getQueryParameter("sig") ?: return false
            // Expiry is in Unix seconds and strict, so the URL still passes during the expires
            // second itself.
            if (System.currentTimeMillis() / 1000 > expires) return false
            // Cutting at the first "?" gives the same base that signUrl signed, because expires
            // and sig were appended after it.
            val base    = url.substringBefore("?")
            val payload = "$base:$expires"
            // hmacSha256 yields lowercase hex, so a sig in uppercase hex also matches.
            hmacSha256(payload, secretKey).equals(sig, ignoreCase = true)
        } catch (_: Exception) { false }
    }

    /** Attaches an access token to a media URL as a query parameter. */
    fun attachToken(url: String, token: String, paramName: String = "token"): String =
        Uri.parse(url).buildUpon().appendQueryParameter(paramName, token).build().toString()

    private fun hmacSha256(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        // The 32-byte MAC becomes 64 lowercase hex characters.
        return mac.doFinal(data.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
