/*
 * Maps the SDK's three output formats to file extensions and to the matching Android
 * Bitmap.CompressFormat constants.
 */
package co.raltania.sdk.media

import android.graphics.Bitmap
import android.os.Build

enum class RaltaniaCompressFormat(val extension: String) {
    WEBP(".webp"),
    JPEG(".jpg"),
    PNG(".png");

    fun toBitmapCompressFormat(): Bitmap.CompressFormat {
        return when (this) {
            // On API 30 (R) and above WEBP maps to WEBP_LOSSY. Earlier versions fall back to the
            // older WEBP constant.
            WEBP -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
            JPEG -> Bitmap.CompressFormat.JPEG
            PNG -> Bitmap.CompressFormat.PNG
        }
    }
}
