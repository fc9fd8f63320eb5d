package co.raltania.sdk.media.video

import android.content.Context
import android.net.Uri
import co.raltania.sdk.media.video.watermark.RaltaniaWatermarkConfig
import java.io.File

object RaltaniaVideoCompressor {

    @JvmStatic
    fun compress(
        context: Context,
        source: Uri,
        target: File,
        quality: RaltaniaVideoQuality,
        watermarkConfig: RaltaniaWatermarkConfig?,
        onProgress: ((Float) -> Unit)?,
        callback: (Result<File>) -> Unit
    ) {
        throw NotImplementedError("Video: RaltaniaVideoCompressor and the downloader's branding path")
    }
}
