package co.raltania.sdk.media.video.download

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import co.raltania.sdk.media.video.RaltaniaVideoCompressor
import co.raltania.sdk.media.video.RaltaniaVideoQuality
import co.raltania.sdk.media.video.watermark.RaltaniaWatermarkConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fluent downloader for remote/local video assets.
 * 
 * Features:
 * - Automatically detects HTTP/HTTPS remote streams vs local content URIs.
 * - Optionally applies a watermark / end card through [RaltaniaVideoCompressor].
 * - On Android 10+ (API 29+), saves videos through MediaStore into the public Movies directory.
 * - Emits progress updates on the main thread.
 * - Can be cancelled; cancellation is checked while downloading and between stages.
 *
 * Example usage:
 * ```kotlin
 * val downloadTask = RaltaniaVideoDownloader.with(context)
 *     .url(videoUrl)
 *     .watermark(watermarkConfig)
 *     .saveToGallery(true)
 *     .albumName("My Videos")
 *     .onProgress { progress -> Log.d("Downloader", "Progress: $progress") } // 0.0f to 1.0f
 *     .start { result ->
 *         result.onSuccess { uri -> println("Saved at: $uri") }
 *               .onFailure { error -> println("Failed: ${error.message}") }
 *     }
 * 
 * // Cancel later if necessary:
 * // downloadTask.cancel()
 * ```
 */
object RaltaniaVideoDownloader {

    /**
     * Two worker threads, so at most two downloads run at once; later ones queue until a thread
     * frees up.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Represents a running video download and compression operation.
     */
    interface Task {
        fun cancel()
        fun isCancelled(): Boolean
    }

    /**
     * Returns a fluent builder to download video assets from custom URLs or URIs, watermark them,
     * and save them directly to the gallery.
     */
    @JvmStatic
    fun with(context: Context): Builder {
        return Builder(context)
    }

    class Builder(private val context: Context) {
        private var videoUrl: String? = null
        private var videoUri: Uri? = null
        private var watermark: RaltaniaWatermarkConfig? = null
        private var saveToGallery: Boolean = true
        private var albumName: String? = null
        private var customFileName: String? = null
        private var onProgressCallback: ((Float) -> Unit)? = null

        /**
         * Sets the URL (HTTP/HTTPS) for the remote video asset.
         */
        fun url(url: String): Builder {
            this.videoUrl = url
            return this
        }

        /**
         * Specifies a local content provider URI (e.g. `content://media/external/video/...`) or file path.
         */
        fun uri(uri: Uri): Builder {
            this.videoUri = uri
            return this
        }

        /**
         * Sets the watermark configuration.
         */
        fun watermark(watermark: RaltaniaWatermarkConfig?): Builder {
            this.watermark = watermark
            return this
        }

        /**
         * Sets whether the finished video should be saved in the gallery (default is `true`).
         * If `false`, the video is kept in the cache directory and returned as a file uri.
         */
        fun saveToGallery(save: Boolean): Builder {
            this.saveToGallery = save
            return this
        }

        /**
         * Sets the public folder album name (defaults to the watermark title if not blank, else "RaltaniaBase").
         */
        fun albumName(album: String): Builder {
            this.albumName = album
            return this
        }

        /**
         * Sets a custom file name.
         */
        fun fileName(name: String): Builder {
            this.customFileName = name
            return this
        }

        /**
         * Callback invoked on progress updates. Range: 0.0f to 1.0f.
         */
        fun onProgress(callback: (Float) -> Unit): Builder {
            this.onProgressCallback = callback
            return this
        }

        /**
         * Executes the download/watermark task.
         *
         * @param callback Main thread callback containing result URI or error.
         * @return Task instance which can be cancelled.
         */
        fun start(callback: (Result<Uri>) -> Unit): Task {
            val targetUrl = videoUrl
            // An explicit uri() takes precedence over url(); a blank url counts as no source at
            // all.
            val targetUri = videoUri ?: (if (targetUrl != null && targetUrl.isNotBlank()) Uri.parse(targetUrl) else null)
            
            if (targetUri == null) {
                // Thrown synchronously from start(), so the caller sees it directly instead of
                // through the result callback.
                throw IllegalArgumentException("video source must be provided via url() or uri()")
            }

            return download(
                context = context,
                source = targetUri,
                watermark = watermark,
                saveToGallery = saveToGallery,
                albumName = albumName,
                fileName = customFileName,
                onProgress = onProgressCallback,
                callback = callback
            )
        }
    }

    /**
     * Static shortcut download entrypoint.
     */
    @JvmStatic
    @JvmOverloads
    fun download(
        context: Context,
        source: Uri,
        watermark: RaltaniaWatermarkConfig? = null,
        saveToGallery: Boolean = true,
        albumName: String? = null,
        fileName: String? = null,
        onProgress: ((Float) -> Unit)? = null,
        callback: (Result<Uri>) -> Unit
    ): Task {
        // Shared by the returned Task and the worker. cancel() only sets it; the worker checks it
        // between reads and between stages.
        val isCancelled = AtomicBoolean(false)
        val task = object : Task {
            override fun cancel() {
                isCancelled.set(true)
            }
            override fun isCancelled(): Boolean {
                return isCancelled.get()
            }
        }

        // The whole pipeline runs on a pool thread; every progress and result callback is posted
        // back to the main looper.
        executor.execute {
            try {
                // Phase 1: Obtain local cached video file
                val localSourceFile: File = if (source.scheme == "http" || source.scheme == "https") {
                    downloadFile(source.toString(), context, onProgress, isCancelled)
                } else {
                    // It's a local URI (content:// or file://). Copy to cache.
                    val temp = File(context.cacheDir, "sugunabase_temp_src_${System.currentTimeMillis()}.mp4")
                    context.contentResolver.openInputStream(source)?.use { input ->
                        FileOutputStream(temp).use { output ->
                            input.copyTo(output)
                        }
                    }
                    temp
                }

                // Cancellation is checked after the source is cached. The cached copy is deleted
                // before the failure is reported.
                if (isCancelled.get()) {
                    localSourceFile.delete()
                    mainHandler.post { callback.invoke(Result.failure(Exception("Download cancelled"))) }
                    return@execute
                }

                // Phase 2: Optional Watermark / Compression processing
                val finalVideoFile: File = if (watermark != null && (watermark.isEnabled || watermark.endCard?.isEnabled == true)) {
                    val brandedFile = File(context.cacheDir, "sugunabase_branded_${System.currentTimeMillis()}.mp4")
                    var compressResult: Result<File>? = null
                    // Blocks this pool thread until the compressor's callback fires, so the pool
                    // thread stays busy for the whole encode.
                    val compressDone = CountDownLatch(1)

                    val localSrcUri = Uri.fromFile(localSourceFile)
                    RaltaniaVideoCompressor.compress(
                        context = context,
                        source = localSrcUri,
                        target = brandedFile,
                        quality = RaltaniaVideoQuality.HIGH, // Keep high quality for branding
                        watermarkConfig = watermark,
                        onProgress = { p ->
                            // branding accounts for the second part (50% to 100%) of progress
                            if (onProgress != null) {
                                // The compressor's 0..1 progress maps onto the upper half. For
                                // example, p = 0.4 gives 0.5 + 0.2 = 0.7.
                                mainHandler.post { onProgress(0.5f + p * 0.5f) }
                            }
                        },
                        callback = { res ->
                            compressResult = res
                            compressDone.countDown()
                        }
                    )
                    
                    compressDone.await()
                    // The raw cached source is removed whether branding succeeded or failed.
                    localSourceFile.delete() // delete raw base

                    if (compressResult?.isSuccess == true) {
                        // The isSuccess check above guarantees compressResult is non-null here.
                        compressResult!!.getOrThrow()
                    } else {
                        // This rethrow reaches the outer catch, which reports it on the main
                        // thread.
                        throw compressResult?.exceptionOrNull() ?: Exception("Failed to apply watermark")
                    }
                } else {
                    localSourceFile
                }

                // Cancellation is not checked during the encode itself, only once it has finished.
                if (isCancelled.get()) {
                    finalVideoFile.delete()
                    mainHandler.post { callback.invoke(Result.failure(Exception("Download cancelled"))) }
                    return@execute
                }

                // Phase 3: Save to gallery or return file uri
                val finalDisplayName = fileName ?: "sugunabase_video_${System.currentTimeMillis()}.mp4"
                // Album fallback order: the explicit name, then a non-blank watermark title, then
                // "RaltaniaBase".
                val resolvedAlbum = albumName ?: watermark?.title?.takeIf { it.isNotBlank() } ?: "RaltaniaBase"

                val resultUri = if (saveToGallery) {
                    saveVideoToPublicGallery(
                        context = context,
                        sourceFile = finalVideoFile,
                        displayName = finalDisplayName,
                        albumName = resolvedAlbum
                    )
                } else {
                    // The file stays in the app cache directory, and removing it is left to the
                    // caller.
                    Uri.fromFile(finalVideoFile)
                }

                // Posted before the result, and the main looper runs posts in order, so 1.0 always
                // arrives before the callback.
                if (onProgress != null) {
                    mainHandler.post { onProgress(1.0f) }
                }

                mainHandler.post { callback.invoke(Result.success(resultUri)) }

            } catch (e: Exception) {
                // This also catches the "Download cancelled" exception thrown inside downloadFile,
                // which then arrives as an ordinary failure.
                mainHandler.post { callback.invoke(Result.failure(e)) }
            }
        }

        return task
    }

    private fun downloadFile(urlStr: String, context: Context, onProgress: ((Float) -> Unit)?, isCancelled: AtomicBoolean): File {
        val destFile = File(context.cacheDir, "sugunabase_download_${System.currentTimeMillis()}.mp4")
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        // The read timeout applies to each read, not to the whole transfer.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.connect()

        // A non-2xx response is rejected before destFile is ever created.
        if (conn.responseCode !in 200..299) {
            conn.disconnect()
            throw IllegalArgumentException("Server returned HTTP error ${conn.responseCode}")
        }

        // This is -1 when the server sends no length. In that case no download progress is
        // emitted.
        val totalBytes = conn.contentLength.toLong()
        var downloadedBytes = 0L
        var lastUpdate = 0L

        conn.inputStream.use { inStream ->
            FileOutputStream(destFile).use { outStream ->
                val buffer = ByteArray(65536)
                var bytesRead: Int
                while (inStream.read(buffer).also { bytesRead = it } != -1) {
                    // Checked after each read and before writing, and the partial file is deleted
                    // before throwing.
                    if (isCancelled.get()) {
                        destFile.delete()
                        conn.disconnect()
                        throw Exception("Download cancelled")
                    }
                    outStream.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead

                    if (totalBytes > 0 && onProgress != null) {
                        val now = System.currentTimeMillis()
                        // Limits main-thread posts to roughly one every 150 ms, however fast
                        // chunks arrive.
                        if (now - lastUpdate > 150) { // update UI at 150ms throttle
                            lastUpdate = now
                            // Download covers only the first half of overall progress. For
                            // example, 30 MB of 60 MB gives 0.5 × 0.5 = 0.25.
                            val progress = (downloadedBytes.toFloat() / totalBytes.toFloat()) * 0.5f
                            mainHandler.post { onProgress(progress) }
                        }
                    }
                }
            }
        }
        conn.disconnect()
        return destFile
    }

    private fun saveVideoToPublicGallery(context: Context, sourceFile: File, displayName: String, albumName: String): Uri {
        val contentResolver: ContentResolver = context.contentResolver

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + albumName)
                // The entry is kept pending so other apps don't see a half-written file until
                // IS_PENDING is reset to 0.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }

            val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val itemUri = contentResolver.insert(collection, values) ?: throw RuntimeException("Failed to create MediaStore entry")

            try {
                contentResolver.openOutputStream(itemUri)?.use { out ->
                    FileInputStream(sourceFile).use { inStream ->
                        inStream.copyTo(out)
                    }
                }
            } catch (e: Exception) {
                // A failed copy leaves no pending entry and no cached source behind.
                contentResolver.delete(itemUri, null, null)
                sourceFile.delete()
                throw e
            }

            values.clear()
            // The values are cleared so the update changes only IS_PENDING, not the name or path.
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            contentResolver.update(itemUri, values, null, null)
            
            // Clean original cache file
            sourceFile.delete()
            
            return itemUri
        } else {
            val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            // The mkdirs result is ignored, so an existing album folder is fine.
            val albumDir = File(moviesDir, albumName).apply { mkdirs() }
            // A file already at this name is overwritten, because FileOutputStream truncates.
            val destFile = File(albumDir, displayName)
            
            FileInputStream(sourceFile).use { inStream ->
                FileOutputStream(destFile).use { outStream ->
                    inStream.copyTo(outStream)
                }
            }
            
            sourceFile.delete()
            // This makes the file visible to gallery apps. The null callback means the scan is not
            // awaited.
            MediaScannerConnection.scanFile(context, arrayOf(destFile.absolutePath), arrayOf("video/mp4"), null)
            return Uri.fromFile(destFile)
        }
    }
}
