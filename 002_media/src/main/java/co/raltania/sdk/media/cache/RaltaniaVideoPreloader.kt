package co.raltania.sdk.media.cache

import android.content.Context

/**
 * Preloads the start of each queued video URL into the media cache.
 */
class RaltaniaVideoPreloader private constructor(private val context: Context) {

    private val queue = mutableListOf<String>()
    private var preloadChunkSizeBytes: Long = 1024 * 1024L
    private var onProgressCallback: ((Int, Int) -> Unit)? = null
    private var onCompleteCallback: (() -> Unit)? = null

    companion object {
        /**
         * Get preloader instance directly.
         */
        @JvmStatic
        fun with(context: Context): RaltaniaVideoPreloader {
            // Holding the application context keeps a preloader from retaining an Activity after
            // that Activity is destroyed.
            return RaltaniaVideoPreloader(context.applicationContext)
        }

        /**
         * Preloads multiple URLs concurrently.
         */
        @JvmStatic
        fun preload(context: Context, urls: List<String>, chunkSize: Long = 1024 * 1024L) {
            with(context).queue(urls).chunkSize(chunkSize).start()
        }
    }

    /**
     * Replaces the queue with the HTTP(S) URLs from the list.
     */
    fun queue(urls: List<String>): RaltaniaVideoPreloader {
        queue.clear()
        queue.addAll(urls.filter { it.startsWith("http://") || it.startsWith("https://") })
        return this
    }

    /**
     * Adds a single HTTP(S) URL to the queue.
     */
    fun add(url: String): RaltaniaVideoPreloader {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            queue.add(url)
        }
        return this
    }

    /**
     * Configures the prefetch size in bytes per video URL.
     */
    fun chunkSize(bytes: Long): RaltaniaVideoPreloader {
        this.preloadChunkSizeBytes = bytes
        return this
    }

    /**
     * Callback receiving the completed count and the total queue count.
     */
    fun onProgress(callback: (Int, Int) -> Unit): RaltaniaVideoPreloader {
        this.onProgressCallback = callback
        return this
    }

    /**
     * Callback firing when the queue prefetch completely resolves.
     */
    fun onComplete(callback: () -> Unit): RaltaniaVideoPreloader {
        this.onCompleteCallback = callback
        return this
    }

    /**
     * Starts prefetching all queued URLs.
     */
    fun start() {
        // With nothing queued, completion fires right away on the calling thread and progress
        // never fires.
        if (queue.isEmpty()) {
            onCompleteCallback?.invoke()
            return
        }

        // The total is fixed here, so later queue changes don't affect when completion is
        // reported.
        val total = queue.size
        var completed = 0

        queue.forEach { url ->
            RaltaniaMediaCache.preload(context, url, preloadChunkSizeBytes) {
                // Counting and both callbacks run under one lock so each finished URL is counted
                // once and completion fires once, when the count reaches the total.
                synchronized(this) {
                    completed++
                    onProgressCallback?.invoke(completed, total)
                    if (completed >= total) {
                        onCompleteCallback?.invoke()
                    }
                }
            }
        }
    }
}
