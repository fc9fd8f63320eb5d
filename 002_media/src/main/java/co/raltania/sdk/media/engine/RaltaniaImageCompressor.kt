package co.raltania.sdk.media.engine

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import co.raltania.sdk.media.RaltaniaCompressFormat
import co.raltania.sdk.media.RaltaniaCropOptions

object RaltaniaImageCompressor {

    data class Result(
        val uri: Uri,
        val width: Int,
        val height: Int,
        val fileSizeBytes: Long,
        val format: RaltaniaCompressFormat
    )

    @JvmStatic
    fun decodeSampledBitmapFromUri(context: Context, uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }

    @JvmStatic
    fun compressAndSave(context: Context, bitmap: Bitmap, options: RaltaniaCropOptions): Result? {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }
}
