package co.raltania.sdk.media.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import co.raltania.sdk.media.RaltaniaCompressFormat
import co.raltania.sdk.media.RaltaniaCropOptions
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * RaltaniaImageCompressor
 *
 * Decodes images at a bounded size and saves bitmaps in the crop options' format, size and
 * file size limits.
 */
object RaltaniaImageCompressor {

    private const val TAG = "RaltaniaImageCompressor"

    // Quality points removed per retry while a lossy file is over maxFileSizeBytes.
    private const val QUALITY_STEP = 10

    // Each PNG retry keeps this share of the width and height, PNG having no quality to lower.
    private const val PNG_SCALE_STEP = 0.8f

    /**
     * A saved image: a file uri in the app's cache and what was written to it.
     */
    data class Result(
        val uri: Uri,
        val width: Int,
        val height: Int,
        val fileSizeBytes: Long,
        val format: RaltaniaCompressFormat
    )

    /**
     * Reads the image bounds first, then decodes with the largest power-of-two sample size that
     * still leaves both sides at least reqWidth x reqHeight. Returns null when the uri can't be
     * opened or holds no image.
     */
    @JvmStatic
    fun decodeSampledBitmapFromUri(context: Context, uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.e(TAG, "No image bounds in $uri")
                return null
            }

            var sampleSize = 1
            while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2
            }
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to decode $uri", e)
            null
        }
    }

    /**
     * Scales the bitmap down (never up) to fit maxOutputWidth x maxOutputHeight keeping its aspect,
     * compresses it in options.compressFormat at compressQuality, and writes it to a new file with
     * the format's extension in the app's cache. When maxFileSizeBytes is above 0 and the data is
     * larger, the quality is lowered step by step down to 0 (a PNG is scaled down instead) until it
     * fits or nothing is left to lower; the smallest data reached is then written. Returns null
     * when encoding or writing fails. The given bitmap is left as it is.
     */
    @JvmStatic
    fun compressAndSave(context: Context, bitmap: Bitmap, options: RaltaniaCropOptions): Result? {
        return try {
            val format = options.compressFormat
            val fit = min(
                1f,
                min(options.maxOutputWidth.toFloat() / bitmap.width, options.maxOutputHeight.toFloat() / bitmap.height)
            )
            var output = scaled(bitmap, (bitmap.width * fit).roundToInt(), (bitmap.height * fit).roundToInt())
            var quality = options.compressQuality.coerceIn(0, 100)
            var data = encode(output, format, quality) ?: return null

            while (options.maxFileSizeBytes > 0 && data.size > options.maxFileSizeBytes) {
                if (format == RaltaniaCompressFormat.PNG) {
                    if (output.width == 1 && output.height == 1) break
                    // Rounding down shrinks at least one side on every pass.
                    val smaller = scaled(output, (output.width * PNG_SCALE_STEP).toInt(), (output.height * PNG_SCALE_STEP).toInt())
                    if (output !== bitmap) output.recycle()
                    output = smaller
                } else {
                    if (quality == 0) break
                    quality = (quality - QUALITY_STEP).coerceAtLeast(0)
                }
                data = encode(output, format, quality) ?: return null
            }
            if (options.maxFileSizeBytes > 0 && data.size > options.maxFileSizeBytes) {
                Log.d(TAG, "Kept ${data.size} bytes, over the ${options.maxFileSizeBytes} byte limit")
            }

            val file = File(context.cacheDir, "raltania_crop_${System.currentTimeMillis()}${format.extension}")
            file.writeBytes(data)
            val result = Result(Uri.fromFile(file), output.width, output.height, data.size.toLong(), format)
            if (output !== bitmap) output.recycle()
            Log.d(TAG, "Saved ${result.width}x${result.height} ${format.name} at quality $quality, ${data.size} bytes")
            result
        } catch (e: Exception) {
            Log.e(TAG, "Unable to compress and save the image", e)
            null
        }
    }

    /** The bitmap itself at its own size, otherwise a filtered copy at width x height, at least 1 x 1. */
    private fun scaled(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        return if (w == bitmap.width && h == bitmap.height) bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    private fun encode(bitmap: Bitmap, format: RaltaniaCompressFormat, quality: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        // compress returns false when the platform can't encode the bitmap in this format.
        return if (bitmap.compress(format.toBitmapCompressFormat(), quality, out)) out.toByteArray() else null
    }
}
