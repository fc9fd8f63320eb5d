/*
 * Shows one overlay frame at a time over the content beneath it, choosing among three stacked
 * children: an ImageView filled by Glide for bitmap formats, a LottieAnimationView for .json or
 * zipped .lottie animations, and a WebView that renders SVG markup wrapped in an HTML page. Frames
 * come from app assets, raw strings or a URL. Remote bytes are downloaded on a worker thread,
 * cached under an MD5-based file name, and typed by URL suffix, then Content-Type, then leading
 * bytes. The field currentFrameSource holds a prefixed key for the last requested source, so a
 * repeated request is skipped and a download that finishes after another frame was set is dropped.
 */
package co.raltania.sdk.media.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.bumptech.glide.Glide
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream
import android.webkit.WebView

/**
 * A hybrid overlay view supporting SVGs, Lottie Animations, and static Images (PNG/WebP/GIF).
 *
 * This overlay handles:
 * 1. SVG Frames: Loaded via a configured WebView background.
 * 2. Lottie Frames: Plays lottie animations via LottieAnimationView.
 * 3. Image Frames: Rendered in the Glide ImageView.
 *
 * It features an automatic URL download and local cache layer.
 */
class RaltaniaSvgFrameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "RaltaniaSvgFrameView"
    }

    // Native Views
    val imageView: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        visibility = View.GONE
        // Not clickable or focusable, like the other two children, so touches the parent lets
        // through are not taken here.
        isClickable = false
        isFocusable = false
    }

    val lottieView: LottieAnimationView = LottieAnimationView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        // Loops without end once playAnimation runs; showSvgView and showImageView cancel it so a
        // hidden animation stops.
        repeatCount = LottieDrawable.INFINITE
        visibility = View.GONE
        isClickable = false
        isFocusable = false
    }

    // Native WebView (to render inline SVGs)
    val webView: WebView = WebView(context).apply {
        // A transparent background means only the SVG's own pixels cover what lies under the
        // overlay.
        setBackgroundColor(Color.TRANSPARENT)
        setLayerType(LAYER_TYPE_HARDWARE, null)

        settings.apply {
            // JavaScript, file access and DOM storage are off, since the page shown is static
            // markup built by wrapInHtml.
            javaScriptEnabled = false
            allowFileAccess = false
            domStorageEnabled = false
            // Overview mode and a wide viewport, with the viewport meta tag in wrapInHtml, fit the
            // page to the view's width.
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        setVerticalScrollBarEnabled(false)
        setHorizontalScrollBarEnabled(false)
        
        visibility = View.GONE
        isClickable = false
        isFocusable = false
    }

    /**
     * Key of the last requested frame, such as "asset:frame.png", "remote:frame_<md5>",
     * "raw_svg:<hash>" or "raw_lottie:<hash>"; null after clearFrame or a failed download. It is
     * read and written on the main thread in the download path, since that path reaches it only
     * inside post.
     */
    private var currentFrameSource: String? = null

    init {
        // One MATCH_PARENT params object is shared, so every child fills the whole frame.
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(imageView, layoutParams)
        addView(lottieView, layoutParams)
        // Added last, the WebView draws on top, but the show helpers keep only one child visible
        // at a time.
        addView(webView, layoutParams)
    }

    // Allow touches to pass through to the views beneath
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false
    /**
     * Returning false from both methods means the overlay never consumes a touch, so events fall
     * through to views beneath.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean = false

    /**
     * Each show helper also makes the container itself visible and hides the other two children.
     */
    private fun showSvgView() {
        visibility = View.VISIBLE
        lottieView.cancelAnimation()
        lottieView.visibility = View.GONE
        imageView.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    private fun showImageView() {
        visibility = View.VISIBLE
        lottieView.cancelAnimation()
        lottieView.visibility = View.GONE
        webView.visibility = View.GONE
        imageView.visibility = View.VISIBLE
    }

    /**
     * Unlike the other helpers it does not cancel the animation; callers set a composition and
     * call playAnimation right after.
     */
    private fun showLottieView() {
        visibility = View.VISIBLE
        webView.visibility = View.GONE
        imageView.visibility = View.GONE
        lottieView.visibility = View.VISIBLE
    }

    /**
     * Set a front frame from a local Asset file.
     * @param assetFilePath Path relative to the assets directory (e.g. "frame.svg", "frame.json", "frame.png").
     */
    fun setFrameAsset(assetFilePath: String) {
        // Asking for the same asset twice in a row does nothing. For SVG assets, setRawSvg then
        // replaces this key with a raw_svg key, so a later call with the same path loads it again.
        if (currentFrameSource == "asset:$assetFilePath") return
        currentFrameSource = "asset:$assetFilePath"

        // Matching is case-insensitive: "Frames/Gold.PNG" becomes "frames/gold.png" and takes the
        // image branch, while the original path is still used to open the asset.
        val lowerPath = assetFilePath.lowercase(Locale.ROOT)
        when {
            lowerPath.endsWith(".json") || lowerPath.endsWith(".lottie") -> {
                showLottieView()
                try {
                    // setAnimation reads the asset by its path; a failure is only logged and the
                    // Lottie view stays shown but empty.
                    lottieView.setAnimation(assetFilePath)
                    lottieView.playAnimation()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to load asset Lottie: ${e.message}")
                }
            }
            lowerPath.endsWith(".png") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".webp") || lowerPath.endsWith(".gif") -> {
                showImageView()
                // Glide loads the asset through its android_asset URI.
                Glide.with(context)
                    .load("file:///android_asset/$assetFilePath")
                    .into(imageView)
            }
            else -> {
                // SVGs or custom extensions
                showSvgView()
            try {
                // The whole file is read as text and shown through setRawSvg, which wraps it in
                // HTML.
                val inputStream: InputStream = context.assets.open(assetFilePath)
                val rawSvg = inputStream.bufferedReader().use { it.readText() }
                setRawSvg(rawSvg)
            } catch (e: Exception) {
                // Fallback: Load SVG file via WebView directly
                val folderPath = assetFilePath.substringBeforeLast('/', "")
                val html = wrapInHtml("""<img src="file:///android_asset/$assetFilePath" style="width:100%;height:100%;object-fit:contain;" />""")
                post {
                    webView.loadDataWithBaseURL(
                        "file:///android_asset/$folderPath/",
                        html,
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            }
            }
        }
    }

    /**
     * Download and cache a remote frame. Displays failure asset as fallback if the download or parse fails.
     * @param url The network URL of the frame resource.
     * @param fallbackAsset Path relative to the assets directory to load if loading/downloading fails.
     */
    fun setRemoteFrame(url: String, fallbackAsset: String? = null) {
        // An empty URL downloads nothing; the fallback asset, if given, is shown instead.
        if (url.isEmpty()) {
            if (fallbackAsset != null) {
                setFrameAsset(fallbackAsset)
            }
            return
        }

        // Upgrade plain HTTP to HTTPS
        val modifiedUrl = if (url.startsWith("http://")) "https://" + url.removePrefix("http://") else url
        // The key is "frame_" plus 32 lowercase hex digits of the MD5 of the (possibly upgraded)
        // URL, so http and https forms of a URL share one cache entry.
        val cacheKey = "frame_${md5(modifiedUrl)}"
        
        // Skips a repeat while the same remote frame is downloading or shown.
        if (currentFrameSource == "remote:$cacheKey") return

        // Cache path
        val cacheDir = File(context.cacheDir, "raltania_frame_cache")
        // The cache folder is created on first use.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        // Check if file exists locally
        val existingFile = cacheDir.listFiles()?.find { it.name.startsWith(cacheKey) && it.length() > 0 }
        // Only a non-empty file whose name starts with the key counts as a hit; temporary files
        // begin with "part_", so they never match.
        if (existingFile != null) {
            // A cached frame is shown at once on the calling thread, with no network access.
            currentFrameSource = "remote:$cacheKey"
            displayLocalFile(existingFile, modifiedUrl, cacheKey, fallbackAsset)
            return
        }

        // Recorded before the download, so a repeat of this request waits for it, and a frame set
        // meanwhile makes its result stale.
        currentFrameSource = "remote:$cacheKey"

        // Download on background thread
        Thread {
            try {
                // Connect and read each time out after 10 seconds; a timeout throws and takes the
                // catch branch.
                val connection = URL(modifiedUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "GET"
                connection.connect()

                // Only HTTP 200 counts as success; any other code goes to the fallback branch.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // The whole body is held in memory, both for writing the cache file and for
                    // display.
                    val bytes = connection.inputStream.use { it.readBytes() }
                    // The server's Content-Type is used only here; cache hits are typed later
                    // without it.
                    val extension = detectExtension(modifiedUrl, bytes, connection.contentType)
                    val targetFile = File(cacheDir, "$cacheKey.$extension")
                    // Written under another name first, so a half-written file is never a cache
                    // hit.
                    val partFile = File(cacheDir, "part_$cacheKey.$extension")
                    
                    FileOutputStream(partFile).use { fos ->
                        fos.write(bytes)
                    }
                    // After the rename, the file carries the final name the cache lookup searches
                    // for.
                    partFile.renameTo(targetFile)

                    // The result is shown only if no other frame was set while it downloaded.
                    post {
                        // Another set or clearFrame call made during the download changes the key,
                        // and then the bytes stay cached but are not shown.
                        if (currentFrameSource == "remote:$cacheKey") {
                            displayDownloadedBytes(bytes, extension, targetFile, modifiedUrl, cacheKey, fallbackAsset)
                        }
                    }
                } else {
                    // HTTP error response. The request is forgotten, so the same URL can be asked
                    // for again.
                    post {
                        if (currentFrameSource == "remote:$cacheKey") {
                            currentFrameSource = null
                            if (fallbackAsset != null) {
                                setFrameAsset(fallbackAsset)
                            }
                        }
                    }
                }
                // Reached only on the non-throwing path; an exception jumps straight to the catch
                // below.
                connection.disconnect()
            } catch (e: Exception) {
                // Network, I/O and parse errors all land here and are handled like an HTTP error.
                Log.e(TAG, "Download error for $modifiedUrl: ${e.message}")
                post {
                    if (currentFrameSource == "remote:$cacheKey") {
                        currentFrameSource = null
                        if (fallbackAsset != null) {
                            setFrameAsset(fallbackAsset)
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * Feed SVG code directly inside the frame view overlay.
     */
    fun setRawSvg(svgMarkup: String) {
        // Trimming first means markup differing only in surrounding whitespace gives the same key
        // and is not reloaded.
        val trimmed = svgMarkup.trim()
        if (currentFrameSource == "raw_svg:${trimmed.hashCode()}") return
        currentFrameSource = "raw_svg:${trimmed.hashCode()}"

        showSvgView()
        val html = wrapInHtml(trimmed)
        // The page load is posted to the view's message queue rather than run inline.
        post {
            webView.loadDataWithBaseURL(
                "file:///android_asset/",
                html,
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    /**
     * Feed Lottie data directly inside the frame view overlay.
     */
    fun setRawLottie(lottieJson: String) {
        val trimmed = lottieJson.trim()
        if (currentFrameSource == "raw_lottie:${trimmed.hashCode()}") return
        currentFrameSource = "raw_lottie:${trimmed.hashCode()}"

        showLottieView()
        try {
            val result = LottieCompositionFactory.fromJsonStringSync(trimmed, "raw_lottie")
            // If parsing yields no composition, nothing plays and the Lottie view stays shown but
            // empty.
            if (result.value != null) {
                lottieView.setComposition(result.value!!)
                lottieView.playAnimation()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading raw Lottie JSON: ${e.message}")
        }
    }

    /**
     * Clear current frame overlay resources.
     */
    fun clearFrame() {
        // Resetting the key lets the next set call run even if it names the frame that was just
        // shown.
        currentFrameSource = null
        lottieView.cancelAnimation()
        lottieView.visibility = View.GONE
        
        try {
            // Failures from Glide here are swallowed so the rest of the reset still runs.
            Glide.with(context).clear(imageView)
        } catch (e: Exception) { /* ignore */ }
        imageView.visibility = View.GONE

        // Loading a blank page drops the previous SVG from the WebView.
        webView.loadUrl("about:blank")
        webView.visibility = View.GONE
    }

    /**
     * Internal loader for locally downloaded or loaded underlying bytes.
     */
    private fun displayDownloadedBytes(bytes: ByteArray, extension: String, targetFile: File, url: String, cacheKey: String, fallbackAsset: String?) {
        // Any exception thrown while choosing or loading a view switches to the fallback asset, if
        // one was given.
        try {
            when (extension) {
                "lottie" -> {
                    showLottieView()
                    // Zipped .lottie data is parsed straight from the bytes in memory.
                    loadLottieFromZipBytes(bytes, cacheKey)
                }
                "png", "jpg", "jpeg", "webp", "gif" -> {
                    showImageView()
                    // Images load from the cached file rather than the bytes, leaving decoding and
                    // caching to Glide.
                    Glide.with(context)
                        .load(targetFile)
                        .into(imageView)
                }
                "json" -> {
                    showLottieView()
                    val jsonStr = String(bytes, charset = Charsets.UTF_8)
                    // The cache key is handed to Lottie's parser as the composition key.
                    loadLottieFromJson(jsonStr, cacheKey)
                }
                else -> {
                    // Default to SVG (extension == "svg" or other)
                    showSvgView()
                    val str = String(bytes, charset = Charsets.UTF_8)
                    // setRawSvg sets currentFrameSource to a raw_svg key, so after a remote SVG is
                    // shown, setRemoteFrame with the same URL reads the cache again instead of
                    // returning early.
                    setRawSvg(str)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error displaying frame: ${e.message}")
            if (fallbackAsset != null) {
                setFrameAsset(fallbackAsset)
            }
        }
    }

    /**
     * Load an existing local cached file.
     */
    private fun displayLocalFile(file: File, url: String, cacheKey: String, fallbackAsset: String?) {
        // A read error and an empty file are treated the same way: the fallback asset is shown.
        val bytes = try { file.readBytes() } catch (e: Exception) { null }
        if (bytes != null && bytes.isNotEmpty()) {
            // Content-Type is null here, so the type comes from the URL suffix or, failing that,
            // from the bytes themselves.
            val extension = detectExtension(url.ifEmpty { file.name }, bytes, null)
            displayDownloadedBytes(bytes, extension, file, url, cacheKey, fallbackAsset)
        } else {
            if (fallbackAsset != null) {
                setFrameAsset(fallbackAsset)
            }
        }
    }

    /**
     * Detects file extension based on URL, Content-Type, or magic bytes.
     */
    private fun detectExtension(url: String, bytes: ByteArray, contentType: String?): String {
        // The query is dropped and case ignored: a URL ending in "frame.PNG?v=3" gives "frame.png"
        // and returns "png". The URL suffix wins over Content-Type and bytes.
        val cleanUrl = url.substringBefore("?").lowercase(Locale.ROOT)
        
        // Check URL extension first
        if (cleanUrl.endsWith(".svg")) return "svg"
        if (cleanUrl.endsWith(".json")) return "json"
        if (cleanUrl.endsWith(".lottie")) return "lottie"
        if (cleanUrl.endsWith(".png")) return "png"
        if (cleanUrl.endsWith(".jpg") || cleanUrl.endsWith(".jpeg")) return "jpg"
        if (cleanUrl.endsWith(".webp")) return "webp"
        if (cleanUrl.endsWith(".gif")) return "gif"

        // Check Content-Type
        val mime = contentType?.lowercase(Locale.ROOT) ?: ""
        // Substring tests in order: "image/svg+xml" gives "svg", "application/json" gives "json"
        // and "application/zip" gives "lottie".
        if (mime.contains("svg")) return "svg"
        if (mime.contains("json")) return "json"
        if (mime.contains("zip")) return "lottie"
        if (mime.contains("png")) return "png"
        if (mime.contains("jpeg") || mime.contains("jpg")) return "jpg"
        if (mime.contains("webp")) return "webp"
        if (mime.contains("gif")) return "gif"

        // Fallback to checking magic bytes/sniffing
        if (bytes.size >= 4) {
            // ZIP archive: PK
            if (bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte()) return "lottie"
            // PNG: \x89\x50\x4E\x47
            if (bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte()) return "png"
            // JPEG: \xFF\xD8\xFF
            if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) return "jpg"
            // GIF: GIF
            if (bytes[0] == 0x47.toByte() && bytes[1] == 0x49.toByte() && bytes[2] == 0x46.toByte()) return "gif"
            // WebP: RIFF
            if (bytes.size >= 12 && bytes[0] == 0x52.toByte() && bytes[1] == 0x49.toByte() && bytes[2] == 0x46.toByte() && bytes[3] == 0x46.toByte()) return "webp"
        }

        // Check if the payload is textual (SVG or JSON)
        val snippet = if (bytes.size > 200) String(bytes, 0, 200, Charsets.UTF_8).trim() else String(bytes, Charsets.UTF_8).trim()
        // Only the first 200 bytes are decoded and trimmed; text starting "<?xml" or containing
        // "<svg" counts as SVG, and text starting "{" counts as JSON.
        if (snippet.startsWith("<") || snippet.contains("<svg")) return "svg"
        if (snippet.startsWith("{")) return "json"

        // Default fallback is SVG
        return "svg"
    }

    /**
     * Loads Lottie string
     */
    private fun loadLottieFromJson(jsonStr: String, cacheKey: String) {
        try {
            // Errors are logged and nothing plays; unlike displayDownloadedBytes' own catch, no
            // fallback is shown.
            val result = LottieCompositionFactory.fromJsonStringSync(jsonStr, cacheKey)
            if (result.value != null) {
                lottieView.setComposition(result.value!!)
                lottieView.playAnimation()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading Lottie JSON: ${e.message}")
        }
    }

    /**
     * Loads Lottie from zip archive streams.
     */
    private fun loadLottieFromZipBytes(bytes: ByteArray, cacheKey: String) {
        try {
            val stream = ByteArrayInputStream(bytes)
            // First tries Lottie's own parser for zipped animations over the whole archive.
            val zipResult = LottieCompositionFactory.fromZipStreamSync(ZipInputStream(stream), cacheKey)
            if (zipResult.value != null) {
                lottieView.setComposition(zipResult.value!!)
                lottieView.playAnimation()
            } else {
                // Try to parse the first json file inside zip
                val zis = ZipInputStream(ByteArrayInputStream(bytes))
                var entry = zis.nextEntry
                while (entry != null) {
                    val name = entry.name
                    // If that fails, a second pass over the same bytes takes the first entry
                    // ending in .json, skipping "__MACOSX" folders and manifest.json.
                    if (!name.contains("__MACOSX") && !name.equals("manifest.json", ignoreCase = true) && name.endsWith(".json", ignoreCase = true)) {
                        // Reading the ZipInputStream here returns only the current entry's data,
                        // up to its end.
                        val jsonContent = zis.bufferedReader().readText()
                        loadLottieFromJson(jsonContent, cacheKey)
                        break
                    }
                    entry = zis.nextEntry
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading Lottie ZIP: ${e.message}")
        }
    }

    /**
     * Wraps raw SVG or markup dynamically to inject styling and disable pointer events.
     */
    private fun wrapInHtml(content: String): String {
        // The content goes into the body unescaped; the flex body centres it, and CSS stretches
        // any svg element to the page and turns off its pointer events and text selection.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
                <style>
                    * { margin: 0; padding: 0; box-sizing: border-box; }
                    html, body {
                        width: 100%;
                        height: 100%;
                        background: transparent;
                        overflow: hidden;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                    }
                    svg {
                        width: 100% !important;
                        height: 100% !important;
                        max-width: 100% !important;
                        max-height: 100% !important;
                        object-fit: contain;
                        pointer-events: none;
                        user-select: none;
                    }
                </style>
            </head>
            <body>
                $content
            </body>
            </html>
        """.trimIndent()
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 gives a
        // 32-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
