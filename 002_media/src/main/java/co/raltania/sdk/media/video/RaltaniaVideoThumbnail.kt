/*
 * Reads video data with Android's MediaMetadataRetriever on the IO dispatcher. It can return one
 * frame as a Bitmap, write that frame to a JPEG file, or report the duration. saveThumbnail builds
 * on getFrame, and both catch exceptions into Result failures, while getDurationMs falls back to
 * 0. Each call opens its own retriever and releases it in finally, so the calls share no state.
 */
package co.raltania.sdk.media.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RaltaniaVideoThumbnail {

    /**
     * Extracts a frame at the specified timestamp.
     */
    suspend fun getFrame(
        context: Context,
        videoUri: Uri,
        timeMs: Long = 1000
    ): Result<Bitmap> = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, videoUri)
            // The retriever takes microseconds, so the default 1000 ms becomes 1,000,000 us.
            val timeUs = timeMs * 1000
            // OPTION_CLOSEST_SYNC picks a sync frame near the time, not the exact frame. If that
            // yields null, the no-argument call lets the retriever choose a frame.
            val bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) 
                ?: retriever.getFrameAtTime()
            
            if (bitmap != null) {
                Result.success(bitmap)
            } else {
                Result.failure(Exception("Failed to capture video frame at ${timeMs}ms"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Release errors are swallowed so they cannot replace the Result already produced.
            try { retriever.release() } catch (e: Exception) {}
        }
    }

    /**
     * Saves a frame as a JPEG thumbnail to disk.
     */
    suspend fun saveThumbnail(
        context: Context,
        videoUri: Uri,
        timeMs: Long = 1000,
        outputFile: File? = null,
        quality: Int = 85
    ): Result<File> = withContext(Dispatchers.IO) {
        val bitmapResult = getFrame(context, videoUri, timeMs)
        if (bitmapResult.isFailure) {
            return@withContext Result.failure(bitmapResult.exceptionOrNull() ?: Exception("Frame extraction failed"))
        }
        
        // The unwrap cannot fail here because the failure case returned above.
        val bitmap = bitmapResult.getOrNull()!!
        // Without an outputFile, the file goes in the cache directory, named with the current
        // millisecond.
        val file = outputFile ?: File(context.cacheDir, "raltania_thumb_${System.currentTimeMillis()}.jpg")
        
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            Result.success(file)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Retrieves video duration in milliseconds.
     */
    suspend fun getDurationMs(context: Context, videoUri: Uri): Long = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, videoUri)
            val durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Missing or non-numeric duration metadata gives 0, as does any exception, so a result
            // of 0 cannot be told apart from a failure.
            durStr?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            try { retriever.release() } catch (e: Exception) {}
        }
    }
}
