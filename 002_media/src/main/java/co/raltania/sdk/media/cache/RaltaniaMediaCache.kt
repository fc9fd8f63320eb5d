package co.raltania.sdk.media.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Raltania Media Cache SDK
 * 
 * A lightweight proxy caching system for videos.
 * It intercepts requests on a local socket server, caches media files locally, and streams them
 * with HTTP Range header support for playback and seeking.
 */
object RaltaniaMediaCache {

    private const val TAG = "RaltaniaMediaCache"
    private const val CACHE_DIR_NAME = "raltania_media_cache"
    
    // Default max size: 500 MB
    private const val DEFAULT_MAX_CACHE_SIZE = 500 * 1024 * 1024L 

    private var proxyServer: ProxyServer? = null
    private val initLock = Any()
    /**
     * One pool of 4 threads serves preloads, cache clearing and every proxy client. A long stream
     * holds its thread until it ends.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)

    // Max cache size config
    var maxCacheSizeBytes: Long = DEFAULT_MAX_CACHE_SIZE

    /**
     * Initializes and starts the proxy server if it hasn't been started yet.
     */
    fun init(context: Context) {
        synchronized(initLock) {
            // A server that stopped or never bound is replaced by a new one. The lock keeps
            // concurrent callers from starting two.
            if (proxyServer?.isRunning?.get() == true) return
            try {
                val appContext = context.applicationContext
                val server = ProxyServer(appContext)
                server.start()
                proxyServer = server
                Log.d(TAG, "RaltaniaMediaCache proxy server running on port: ${server.port}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start RaltaniaMediaCache proxy server: ${e.message}")
            }
        }
    }

    /**
     * Returns a local proxy URL for the given original URL if the proxy server is running.
     * If the video is already fully cached, returns a local file URI ("file://...").
     * Non-HTTP URLs, or URLs when the proxy is not running, are returned unchanged.
     */
    fun getProxyUrl(context: Context, originalUrl: String): String {
        if (!originalUrl.startsWith("http://") && !originalUrl.startsWith("https://")) {
            return originalUrl
        }

        val completeFile = getCachedFile(context, originalUrl)
        if (completeFile != null && completeFile.exists() && completeFile.length() > 0) {
            return Uri.fromFile(completeFile).toString()
        }

        // Ensure server is initialized, then return proxy URL
        init(context)
        val server = proxyServer
        return if (server != null && server.isRunning.get()) {
            // Encoding keeps '&' and '=' inside the original URL from splitting the proxy query.
            val encodedUrl = URLEncoder.encode(originalUrl, "UTF-8")
            "http://127.0.0.1:${server.port}/video?token=${server.accessToken}&url=$encodedUrl"
        } else {
            originalUrl
        }
    }

    /**
     * Checks if a video is already downloaded and cached locally.
     */
    fun isCached(context: Context, url: String): Boolean {
        val file = getCachedFile(context, url)
        return file != null && file.exists() && file.length() > 0
    }

    /**
     * Gets the locally cached file for a given URL if it exists.
     */
    fun getCachedFile(context: Context, url: String): File? {
        val cacheDir = getCacheDir(context)
        val fileHash = hashUrl(url)
        val completeFile = File(cacheDir, "$fileHash.mp4")
        return if (completeFile.exists() && completeFile.length() > 0) completeFile else null
    }

    /**
     * Asynchronously downloads the first [preloadSizeBytes] (default 1MB) of a video
     * to disk.
     */
    fun preload(context: Context, url: String, preloadSizeBytes: Long = 1024 * 1024L, onComplete: ((success: Boolean) -> Unit)? = null) {
        // Non-HTTP URLs have nothing to preload and are reported as successful.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            onComplete?.invoke(true)
            return
        }

        // If already fully cached, early exit
        if (isCached(context, url)) {
            onComplete?.invoke(true)
            return
        }

        executor.execute {
            var success = false
            try {
                val cacheDir = getCacheDir(context)
                val fileHash = hashUrl(url)
                // The .preload file does not make isCached true. Only a non-empty .mp4 counts.
                val preloadFile = File(cacheDir, "$fileHash.preload")
                val completeFile = File(cacheDir, "$fileHash.mp4")

                // This is rechecked on the worker, since the file may have completed between
                // queueing and running.
                if (completeFile.exists()) {
                    onComplete?.invoke(true)
                    return@execute
                }

                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 10000
                connection.setRequestProperty("Range", "bytes=0-${preloadSizeBytes}")

                connection.connect()
                val responseCode = connection.responseCode
                // Any status other than 200 or 206 leaves success false.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    // Both streams are closed even when a read fails.
                    connection.inputStream.use { inputStream ->
                        FileOutputStream(preloadFile).use { outputStream ->
                            val buffer = ByteArray(8192)
                            var totalBytesRead = 0L
                            var bytesRead: Int

                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                // The limit is checked before each write, so the file can
                                // exceed preloadSizeBytes by up to one buffer (8191 bytes).
                                // Example: with the 1 MiB default, the Range asks for bytes
                                // 0-1048576, which is 1048577 bytes, since both ends are inclusive.
                                if (totalBytesRead >= preloadSizeBytes) break
                                outputStream.write(buffer, 0, bytesRead)
                                totalBytesRead += bytesRead
                            }

                            outputStream.flush()
                            // Success needs at least one byte received.
                            success = totalBytesRead > 0
                        }
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "Preload failed for $url: ${e.message}")
            }
            onComplete?.invoke(success)
        }
    }

    /**
     * Preloads a batch of video URLs.
     */
    fun preloadBatch(context: Context, urls: List<String>, preloadSizeBytes: Long = 1024 * 1024L) {
        for (url in urls) {
            preload(context, url, preloadSizeBytes)
        }
    }

    /**
     * Deletes all files in the cache directory.
     */
    fun clearCache(context: Context) {
        executor.execute {
            try {
                val cacheDir = getCacheDir(context)
                // Only top-level files are deleted, including .temp and .preload files.
                cacheDir.listFiles()?.forEach { it.delete() }
                Log.d(TAG, "RaltaniaMediaCache cleared")
            } catch (e: Exception) {
                Log.e(TAG, "Failed clearing cache: ${e.message}")
            }
        }
    }

    /**
     * Returns the total cache size in bytes.
     */
    fun getCacheSize(context: Context): Long {
        val cacheDir = getCacheDir(context)
        // The total includes .temp and .preload files, not only completed videos.
        return cacheDir.listFiles()?.sumOf { it.length() } ?: 0L
    }

    internal fun getCacheDir(context: Context): File {
        val dir = File(context.cacheDir, CACHE_DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    internal fun hashUrl(url: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val hashBytes = digest.digest(url.toByteArray())
            // 16 digest bytes become 32 lowercase hex characters.
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // The fallback String.hashCode can be negative, which puts a '-' in the file name.
            url.hashCode().toString()
        }
    }

    /**
     * Cleans up the cache directory so its size does not exceed maxCacheSizeBytes,
     * deleting the oldest files first.
     */
    internal fun trimCacheToLimit(cacheDir: File) {
        try {
            // Files are sorted oldest-modified first, so the oldest are deleted first. Trimming
            // stops if the directory cannot be listed.
            val files = cacheDir.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: return
            var currentSize = files.sumOf { it.length() }
            for (file in files) {
                // A failed delete does not reduce currentSize, so trimming moves on to the next
                // file.
                if (currentSize <= maxCacheSizeBytes) break
                val fileSize = file.length()
                if (file.delete()) {
                    currentSize -= fileSize
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error trimming cache: ${e.message}")
        }
    }

    /**
     * Local background server that fetches, streams, and writes data to disk.
     * Supports HTTP range requests (HTTP 206) when serving from the cache.
     */
    private class ProxyServer(private val context: Context) : Thread("RaltaniaMediaProxyServer") {
        // Ephemeral port, reachable from this device only. It is bound before the thread starts,
        // so a URL asked for right after init already goes through the proxy.
        private var serverSocket: ServerSocket? = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val isRunning = AtomicBoolean(true)
        val accessToken: String = newAccessToken()

        private fun newAccessToken(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            // 16 random bytes become a 32-character hex token.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * The loopback port that the socket was bound to when this server was made.
         */
        val port: Int
            get() = serverSocket?.localPort ?: 0

        override fun run() {
            try {
                while (isRunning.get()) {
                    val client = serverSocket?.accept() ?: break
                    // Each accepted connection is handled on the shared pool, so at most 4 run at
                    // once and the rest queue.
                    executor.execute {
                        handleClient(client)
                    }
                }
            } catch (e: Exception) {
                // After a stop, isRunning is false, so the accept failure from the closed socket
                // is not logged.
                if (isRunning.get()) {
                    Log.e(TAG, "Proxy server error: ${e.message}")
                }
            } finally {
                isRunning.set(false)
                try {
                    serverSocket?.close()
                } catch (ignored: Exception) {}
            }
        }

        private fun handleClient(clientSocket: Socket) {
            try {
                val reader = BufferedReader(InputStreamReader(clientSocket.getInputStream()))
                // A null here means the client closed before sending a request line.
                val requestLine = reader.readLine() ?: return
                val parts = requestLine.split(" ")
                if (parts.size < 2) return

                val path = parts[1]
                var rangeHeader: String? = null

                // Parse range header if present
                var line: String?
                while (reader.readLine().also { line = it } != null && line!!.isNotEmpty()) {
                    if (line!!.startsWith("Range:", ignoreCase = true)) {
                        rangeHeader = line!!.substring(6).trim()
                    }
                }

                // Only serve URLs handed out by getProxyUrl for this server
                val tokenIndex = path.indexOf("token=")
                if (tokenIndex == -1) return
                // The token runs up to the next '&' or the end of the path. The 6 skipped below is
                // the length of "token=".
                val tokenEnd = path.indexOf('&', tokenIndex).let { if (it == -1) path.length else it }
                val requestToken = path.substring(tokenIndex + 6, tokenEnd)
                // The comparison time does not depend on where the bytes first differ, so timing
                // reveals nothing about the token.
                if (!MessageDigest.isEqual(requestToken.toByteArray(), accessToken.toByteArray())) return

                // Extract actual video URL
                val urlIndex = path.indexOf("url=")
                if (urlIndex == -1) return

                // Everything after "url=" is taken as the address, so url must stay the last query
                // parameter, as getProxyUrl builds it.
                val encodedUrl = path.substring(urlIndex + 4)
                val videoUrl = URLDecoder.decode(encodedUrl, "UTF-8")

                serveMedia(clientSocket, videoUrl, rangeHeader)
            } catch (e: Exception) {
                // Suppressed, connection may have dropped
            } finally {
                try {
                    clientSocket.close()
                } catch (ignored: Exception) {}
            }
        }

        private fun serveMedia(clientSocket: Socket, videoUrl: String, rangeHeader: String?) {
            val cacheDir = getCacheDir(context)
            val fileHash = hashUrl(videoUrl)
            val completeFile = File(cacheDir, "$fileHash.mp4")

            // 1. Serve from complete local cached file if it exists
            if (completeFile.exists() && completeFile.length() > 0) {
                serveFromFile(clientSocket, completeFile, rangeHeader)
                return
            }

            // 2. Not cached - fetch over HTTP from network
            val tempCacheFile = File(cacheDir, "$fileHash.temp")
            // Only a request for the whole body may fill the temp file; a ranged response holds a
            // slice and would be stored under the full file's name.
            val shouldCacheFullFile = rangeHeader.isNullOrEmpty() || rangeHeader == "bytes=0-"
            // A preloaded head is sent from disk when the whole body is asked for, and only the
            // rest is fetched.
            val preloadFile = File(cacheDir, "$fileHash.preload")
            val preloaded = if (shouldCacheFullFile && preloadFile.length() > 0) preloadFile.readBytes() else null
            val connection = URL(videoUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 15000

            if (preloaded != null) {
                connection.setRequestProperty("Range", "bytes=${preloaded.size}-")
            } else if (!rangeHeader.isNullOrEmpty()) {
                connection.setRequestProperty("Range", rangeHeader)
            }

            connection.connect()
            val responseCode = connection.responseCode
            // Nothing lies past the preloaded head: it is the whole file.
            if (preloaded != null && responseCode == 416) {
                connection.disconnect()
                preloadFile.renameTo(completeFile)
                serveFromFile(clientSocket, completeFile, rangeHeader)
                return
            }
            // An upstream error is passed on as it is, with no body.
            if (responseCode !in 200..299) {
                val errorHead = "HTTP/1.1 $responseCode ${connection.responseMessage}\r\nContent-Length: 0\r\n\r\n"
                clientSocket.getOutputStream().write(errorHead.toByteArray())
                connection.disconnect()
                return
            }
            // A 206 holds the rest after the preloaded head; a 200 is the whole body again.
            val head = if (responseCode == HttpURLConnection.HTTP_PARTIAL) preloaded else null
            // Upstream responses without a type are labelled video/mp4.
            val contentType = connection.contentType ?: "video/mp4"
            val contentLength = connection.contentLengthLong.let { if (head != null && it > 0) it + head.size else it }

            val clientOutputStream = BufferedOutputStream(clientSocket.getOutputStream())

            // Write HTTP 200 / 206 Response Header
            val statusLine = if (responseCode == HttpURLConnection.HTTP_PARTIAL && (head == null || !rangeHeader.isNullOrEmpty())) {
                "HTTP/1.1 206 Partial Content\r\n"
            } else {
                "HTTP/1.1 200 OK\r\n"
            }
            clientOutputStream.write(statusLine.toByteArray())
            clientOutputStream.write("Content-Type: $contentType\r\n".toByteArray())
            // The length is omitted when upstream does not report one (-1).
            if (contentLength > 0) {
                clientOutputStream.write("Content-Length: $contentLength\r\n".toByteArray())
            }
            // The upstream Content-Range is passed through so the player sees the real offsets of
            // a partial body.
            // After a preloaded head, the range is told from byte 0.
            val contentRange = connection.getHeaderField("Content-Range")
                ?.let { if (head != null) it.replace("bytes ${head.size}-", "bytes 0-") else it }
            if (contentRange != null) {
                clientOutputStream.write("Content-Range: $contentRange\r\n".toByteArray())
            }
            clientOutputStream.write("Accept-Ranges: bytes\r\n".toByteArray())
            clientOutputStream.write("\r\n".toByteArray())
            clientOutputStream.flush()

            // Disk caching writer (only when the whole file is requested)
            val networkInputStream = connection.inputStream
            val diskOutputStream = if (shouldCacheFullFile) FileOutputStream(tempCacheFile, false) else null

            val buffer = ByteArray(16384)
            var bytesRead: Int
            var totalBytesWritten = 0L

            try {
                head?.let {
                    clientOutputStream.write(it)
                    diskOutputStream?.write(it)
                    totalBytesWritten += it.size
                }
                while (networkInputStream.read(buffer).also { bytesRead = it } != -1) {
                    clientOutputStream.write(buffer, 0, bytesRead)
                    diskOutputStream?.write(buffer, 0, bytesRead)
                    totalBytesWritten += bytesRead
                }

                clientOutputStream.flush()
                diskOutputStream?.flush()

                // If successfully cached entire target file, rename it to complete status
                if (shouldCacheFullFile && totalBytesWritten == contentLength && contentLength > 0) {
                    // The stream is closed before the rename so all bytes are on disk and the
                    // handle is released. The second close in finally is then a no-op.
                    diskOutputStream?.close()
                    tempCacheFile.renameTo(completeFile)
                    trimCacheToLimit(cacheDir)
                }
            } catch (e: Exception) {
                // Connection error/interrupted
            } finally {
                try { diskOutputStream?.close() } catch (ignored: Exception) {}
                try { networkInputStream.close() } catch (ignored: Exception) {}
                connection.disconnect()
            }
        }

        private fun serveFromFile(clientSocket: Socket, file: File, rangeHeader: String?) {
            val fileLength = file.length()
            var startByte = 0L
            var endByte = fileLength - 1

            // Parse requested range (e.g. "bytes=0-").
            // This enables random-access seeking inside the video file from disk directly.
            if (!rangeHeader.isNullOrEmpty() && rangeHeader.startsWith("bytes=")) {
                val rangeValue = rangeHeader.substring(6)
                val rangeParts = rangeValue.split("-")
                // "bytes=-500" splits into "" and "500", and asks for the last 500 bytes.
                val suffixLength = rangeParts.getOrNull(1)?.toLongOrNull() ?: fileLength
                startByte = rangeParts[0].toLongOrNull() ?: (fileLength - suffixLength).coerceAtLeast(0L)
                if (rangeParts.size > 1 && rangeParts[1].isNotEmpty() && rangeParts[0].isNotEmpty()) {
                    // An end past the file is cut to its last byte.
                    endByte = (rangeParts[1].toLongOrNull() ?: (fileLength - 1)).coerceAtMost(fileLength - 1)
                }
            }

            // Example: for a 1000-byte file and "bytes=200-", start is 200, end is 999, and 800
            // bytes are sent as 206 with "bytes 200-999/1000". A start past the end yields 0, not
            // a negative length.
            val streamLength = (endByte - startByte + 1).coerceAtLeast(0)
            val clientOutputStream = BufferedOutputStream(clientSocket.getOutputStream())

            // Build HTTP Response
            val statusLine = if (startByte > 0 || endByte < fileLength - 1) {
                "HTTP/1.1 206 Partial Content\r\n"
            } else {
                "HTTP/1.1 200 OK\r\n"
            }
            clientOutputStream.write(statusLine.toByteArray())
            clientOutputStream.write("Content-Type: video/mp4\r\n".toByteArray())
            clientOutputStream.write("Content-Length: $streamLength\r\n".toByteArray())
            clientOutputStream.write("Content-Range: bytes $startByte-$endByte/$fileLength\r\n".toByteArray())
            clientOutputStream.write("Accept-Ranges: bytes\r\n\r\n".toByteArray())
            clientOutputStream.flush()

            // Read random access from file and write to client stream
            val raf = RandomAccessFile(file, "r")
            raf.seek(startByte)

            val buffer = ByteArray(16384)
            var remainingBytes = streamLength
            try {
                while (remainingBytes > 0) {
                    // The limit is at most 16384, so the toInt conversion cannot overflow.
                    val readLimit = minOf(remainingBytes, buffer.size.toLong()).toInt()
                    val bytesRead = raf.read(buffer, 0, readLimit)
                    // The loop stops early if the file is shorter than the range promised.
                    if (bytesRead == -1) break
                    clientOutputStream.write(buffer, 0, bytesRead)
                    remainingBytes -= bytesRead
                }
                clientOutputStream.flush()
            } finally {
                raf.close()
            }
        }
    }
}
