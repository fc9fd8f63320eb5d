package co.raltania.sdk.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import co.raltania.sdk.media.video.watermark.RaltaniaWatermarkConfig
import co.raltania.sdk.media.video.watermark.RaltaniaWatermarkRenderer
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors

/**
 * Re-encodes a video as H.264 with AAC audio at the size and rates of a [RaltaniaVideoQuality],
 * optionally drawing a watermark over every frame and appending an end card, with the framework's
 * MediaExtractor, MediaCodec and MediaMuxer.
 */
object RaltaniaVideoCompressor {

    private const val TAG = "RaltaniaVideoCompressor"

    // Each codec call waits at most this long, so a busy track never stalls the other one.
    private const val TIMEOUT_US = 10_000L

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Compresses [source] into [target] on a worker thread. [onProgress] receives values from 0 to
     * 1 and [callback] is called exactly once, both on that worker thread. A source without a video
     * track, an unreadable source or a codec error gives a failure, and [target] is deleted.
     */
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
        executor.execute {
            val result = try {
                transcode(context, source, target, quality, watermarkConfig, onProgress)
                onProgress?.invoke(1f)
                Result.success(target)
            } catch (e: Exception) {
                Log.e(TAG, "Compression of $source failed: ${e.message}")
                target.delete()
                Result.failure(e)
            }
            callback(result)
        }
    }

    /**
     * The encoding parameters a quality stands for. TargetSize spreads its bits over the duration,
     * leaving the audio its share.
     */
    private fun resolve(quality: RaltaniaVideoQuality, durationUs: Long): RaltaniaVideoQuality.Custom = when (quality) {
        RaltaniaVideoQuality.ULTRA_LOW -> RaltaniaVideoQuality.Custom()
        RaltaniaVideoQuality.LOW -> RaltaniaVideoQuality.Custom(640, 640, 1_000_000, 24, 2, 64_000)
        RaltaniaVideoQuality.MEDIUM -> RaltaniaVideoQuality.Custom(1280, 1280, 2_500_000, 30, 2, 96_000)
        RaltaniaVideoQuality.HIGH -> RaltaniaVideoQuality.Custom(1920, 1920, 5_000_000, 30, 2, 128_000)
        is RaltaniaVideoQuality.TargetSize -> {
            val seconds = (durationUs / 1_000_000.0).coerceAtLeast(1.0)
            val bitrate = (quality.targetSizeBytes * 8 / seconds).toInt() - 64_000
            RaltaniaVideoQuality.Custom(1280, 1280, bitrate.coerceAtLeast(100_000), 30, 2, 64_000)
        }
        is RaltaniaVideoQuality.Custom -> quality
    }

    private fun transcode(
        context: Context,
        source: Uri,
        target: File,
        quality: RaltaniaVideoQuality,
        watermark: RaltaniaWatermarkConfig?,
        onProgress: ((Float) -> Unit)?
    ) {
        val extractors = ArrayList<MediaExtractor>()
        val tracks = ArrayList<Track>()
        var muxer: MediaMuxer? = null
        // Each track gets its own extractor, so video and audio are read at their own pace.
        fun open(mimePrefix: String): Pair<MediaExtractor, MediaFormat>? {
            val extractor = MediaExtractor().also { extractors.add(it) }
            // File and MediaStore uris both open as FileInputStreams; the extractor reads the descriptor.
            (context.contentResolver.openInputStream(source) as FileInputStream).use { extractor.setDataSource(it.fd) }
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
                    extractor.selectTrack(i)
                    return extractor to format
                }
            }
            return null
        }
        try {
            val (videoExtractor, videoFormat) = open("video/") ?: throw IllegalArgumentException("No video track in $source")
            val durationUs = if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) videoFormat.getLong(MediaFormat.KEY_DURATION) else 0L
            val params = resolve(quality, durationUs)
            val srcWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
            val srcHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
            // Never upscales; encoders want even sizes.
            val scale = minOf(1f, params.maxWidth.toFloat() / srcWidth, params.maxHeight.toFloat() / srcHeight)
            val width = (srcWidth * scale).toInt() and 1.inv()
            val height = (srcHeight * scale).toInt() and 1.inv()

            val totalUs = durationUs + (watermark?.endCard?.takeIf { it.isEnabled }?.durationMs ?: 0L) * 1000
            var reported = 0f
            val videoOut = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, params.videoBitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, params.frameRate)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, params.iFrameInterval)
            }
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            tracks.add(Track(videoExtractor, codec(videoFormat, false), codec(videoOut, true), null, FramePainter(width, height, watermark, params.frameRate)) { ptsUs ->
                val progress = if (totalUs > 0) (ptsUs.toFloat() / totalUs).coerceIn(0f, 1f) else 0f
                // Whole percents only, so callers posting each value to the UI are not flooded.
                if (progress - reported >= 0.01f) {
                    reported = progress
                    onProgress?.invoke(progress)
                }
            })

            open("audio/")?.let { (audioExtractor, audioFormat) ->
                val bitrate = audioFormat.intOr(MediaFormat.KEY_BIT_RATE, Int.MAX_VALUE)
                if (audioFormat.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC && bitrate <= params.audioBitrate) {
                    // Already AAC within the budget: copied as it is.
                    tracks.add(Track(audioExtractor, null, null, audioFormat, null))
                } else {
                    val sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    val audioOut = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
                        setInteger(MediaFormat.KEY_BIT_RATE, params.audioBitrate)
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    }
                    // 16-bit PCM in between.
                    tracks.add(Track(audioExtractor, codec(audioFormat, false), codec(audioOut, true), null, null, sampleRate * channels * 2))
                }
            }

            val out = MediaMuxer(target.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            out.setOrientationHint(videoFormat.intOr(MediaFormat.KEY_ROTATION, 0))
            var started = false
            while (tracks.any { !it.done }) {
                tracks.forEach { if (!it.done) it.step(out, started) }
                // The muxer takes its tracks only before it starts, so it waits for every format.
                if (!started && tracks.all { it.format != null }) {
                    tracks.forEach { it.muxerTrack = out.addTrack(it.format!!) }
                    out.start()
                    started = true
                }
            }
            out.stop()
            Log.d(TAG, "Compressed $source to ${target.length()} bytes at ${width}x$height")
        } finally {
            tracks.forEach { it.release() }
            extractors.forEach { it.release() }
            muxer?.release()
        }
    }

    private fun codec(format: MediaFormat, encoder: Boolean): MediaCodec {
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        val codec = if (encoder) MediaCodec.createEncoderByType(mime) else MediaCodec.createDecoderByType(mime)
        codec.configure(format, null, null, if (encoder) MediaCodec.CONFIGURE_FLAG_ENCODE else 0)
        codec.start()
        return codec
    }

    private fun MediaFormat.intOr(key: String, fallback: Int) = if (containsKey(key)) getInteger(key) else fallback

    /** Bytes waiting for the encoder, and the time they start at. */
    private class Chunk(val data: ByteBuffer, var ptsUs: Long)

    /**
     * One track on its way from its extractor to the muxer: decoded, redrawn by [painter] when it
     * is the video, and encoded again; or copied sample by sample when there are no codecs.
     */
    private class Track(
        val extractor: MediaExtractor,
        val decoder: MediaCodec?,
        val encoder: MediaCodec?,
        /** The muxer's format: the source's when copying, else the encoder's once it tells it. */
        var format: MediaFormat?,
        val painter: FramePainter?,
        /** PCM bytes per second, to time the pieces of a chunk split over encoder inputs. */
        val bytesPerSecond: Int = 0,
        val onWritten: (Long) -> Unit = {}
    ) {
        var muxerTrack = -1
        var done = false
        private val info = MediaCodec.BufferInfo()
        private val pending = ArrayDeque<Chunk>()
        private var inputDone = false
        private var decoderDone = false
        private var eosSent = false
        private var lastPtsUs = 0L
        private val copyBuffer by lazy { ByteBuffer.allocate(1 shl 20) }

        fun step(muxer: MediaMuxer, started: Boolean) {
            if (decoder == null || encoder == null) {
                if (started) copy(muxer)
                return
            }
            if (!inputDone) feedDecoder(decoder)
            if (pending.isEmpty() && !decoderDone) drainDecoder(decoder)
            if (!eosSent) feedEncoder(encoder)
            // Samples wait until the muxer has every track's format and has started.
            if (format == null || started) drainEncoder(encoder, muxer)
        }

        private fun feedDecoder(decoder: MediaCodec) {
            val index = decoder.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) return
            val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
            if (size < 0) {
                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                inputDone = true
            } else {
                decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                extractor.advance()
            }
        }

        private fun drainDecoder(decoder: MediaCodec) {
            val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index < 0) return
            if (info.size > 0) {
                val buffer = decoder.getOutputBuffer(index)!!
                val data = painter?.paint(buffer, decoder.outputFormat)
                    ?: ByteBuffer.allocate(info.size).apply { put(buffer); flip() }
                pending.add(Chunk(data, info.presentationTimeUs))
                lastPtsUs = info.presentationTimeUs
            }
            decoder.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                decoderDone = true
                painter?.let { pending.addAll(it.endCard(lastPtsUs)) }
            }
        }

        private fun feedEncoder(encoder: MediaCodec) {
            val chunk = pending.firstOrNull()
            if (chunk == null && !decoderDone) return
            val index = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) return
            if (chunk == null) {
                encoder.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                eosSent = true
                return
            }
            val buffer = encoder.getInputBuffer(index)!!
            val size = minOf(chunk.data.remaining(), buffer.remaining())
            val end = chunk.data.limit()
            chunk.data.limit(chunk.data.position() + size)
            buffer.put(chunk.data)
            chunk.data.limit(end)
            encoder.queueInputBuffer(index, 0, size, chunk.ptsUs, 0)
            if (bytesPerSecond > 0) chunk.ptsUs += size * 1_000_000L / bytesPerSecond
            if (!chunk.data.hasRemaining()) pending.removeFirst()
        }

        private fun drainEncoder(encoder: MediaCodec, muxer: MediaMuxer) {
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) format = encoder.outputFormat
            if (index < 0) return
            // Codec-specific data already travels in the format.
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                muxer.writeSampleData(muxerTrack, encoder.getOutputBuffer(index)!!, info)
                onWritten(info.presentationTimeUs)
            }
            encoder.releaseOutputBuffer(index, false)
            done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        }

        private fun copy(muxer: MediaMuxer) {
            val buffer = copyBuffer.apply { clear() }
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) {
                done = true
                return
            }
            buffer.position(0)
            buffer.limit(size)
            info.set(0, size, extractor.sampleTime, extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC)
            muxer.writeSampleData(muxerTrack, buffer, info)
            extractor.advance()
        }

        fun release() {
            listOfNotNull(decoder, encoder).forEach { codec ->
                // A codec in its error state refuses to stop; it is released all the same.
                try { codec.stop() } catch (e: Exception) {}
                codec.release()
            }
        }
    }

    /**
     * Draws decoded frames at the output size with the watermark over them, and the end card's
     * frames, handing each out as NV12 (COLOR_FormatYUV420SemiPlanar) for the encoder.
     */
    private class FramePainter(
        private val width: Int,
        private val height: Int,
        private val watermark: RaltaniaWatermarkConfig?,
        private val frameRate: Int
    ) {
        private val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        private val canvas = Canvas(frame)
        private val scalePaint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val overlay = watermark?.let { RaltaniaWatermarkRenderer.createWatermarkBitmap(width, height, it) }
        private val argb = IntArray(width * height)
        private var decoded: Bitmap? = null

        /** Reads one decoded YUV 420 frame, planar or semi-planar as [format] says. */
        fun paint(buffer: ByteBuffer, format: MediaFormat): ByteBuffer {
            val stride = format.intOr(MediaFormat.KEY_STRIDE, format.getInteger(MediaFormat.KEY_WIDTH))
            val sliceHeight = format.intOr(MediaFormat.KEY_SLICE_HEIGHT, format.getInteger(MediaFormat.KEY_HEIGHT))
            // Decoders pad frames to their alignment and name the visible part in the crop keys.
            val w = format.intOr("crop-right", format.getInteger(MediaFormat.KEY_WIDTH) - 1) + 1
            val h = format.intOr("crop-bottom", format.getInteger(MediaFormat.KEY_HEIGHT) - 1) + 1
            val planar = format.intOr(MediaFormat.KEY_COLOR_FORMAT, 0) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
            val base = buffer.position()
            val chroma = base + stride * sliceHeight
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val u: Int
                    val v: Int
                    if (planar) {
                        val i = chroma + (y / 2) * (stride / 2) + x / 2
                        u = buffer.get(i).toInt() and 0xff
                        v = buffer.get(i + (stride / 2) * (sliceHeight / 2)).toInt() and 0xff
                    } else {
                        val i = chroma + (y / 2) * stride + (x / 2) * 2
                        u = buffer.get(i).toInt() and 0xff
                        v = buffer.get(i + 1).toInt() and 0xff
                    }
                    pixels[y * w + x] = yuvToArgb(buffer.get(base + y * stride + x).toInt() and 0xff, u, v)
                }
            }
            val bitmap = decoded?.takeIf { it.width == w && it.height == h }
                ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { decoded = it }
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
            canvas.drawBitmap(bitmap, null, Rect(0, 0, width, height), scalePaint)
            overlay?.let { canvas.drawBitmap(it, 0f, 0f, null) }
            return toNv12()
        }

        /** The end card's frames at the frame rate, timed on from [lastPtsUs]; none when disabled. */
        fun endCard(lastPtsUs: Long): List<Chunk> {
            val config = watermark?.endCard ?: return emptyList()
            val card = RaltaniaWatermarkRenderer.createEndCardBitmap(width, height, config) ?: return emptyList()
            // The card's background may be translucent: it is laid over black.
            frame.eraseColor(Color.BLACK)
            canvas.drawBitmap(card, 0f, 0f, null)
            val nv12 = toNv12().array()
            val frameUs = 1_000_000L / frameRate
            return (1..(config.durationMs * frameRate / 1000)).map { Chunk(ByteBuffer.wrap(nv12), lastPtsUs + it * frameUs) }
        }

        private fun toNv12(): ByteBuffer {
            frame.getPixels(argb, 0, width, 0, 0, width, height)
            val out = ByteArray(width * height * 3 / 2)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val c = argb[y * width + x]
                    val r = (c shr 16) and 0xff
                    val g = (c shr 8) and 0xff
                    val b = c and 0xff
                    out[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                    // One U/V pair for each 2x2 block, taken from its top-left pixel.
                    if (y % 2 == 0 && x % 2 == 0) {
                        val i = width * height + (y / 2) * width + x
                        out[i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                        out[i + 1] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    }
                }
            }
            return ByteBuffer.wrap(out)
        }

        // BT.601 video range.
        private fun yuvToArgb(y: Int, u: Int, v: Int): Int {
            val c = 298 * (y - 16)
            val d = u - 128
            val e = v - 128
            val r = ((c + 409 * e + 128) shr 8).coerceIn(0, 255)
            val g = ((c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
            val b = ((c + 516 * d + 128) shr 8).coerceIn(0, 255)
            return Color.rgb(r, g, b)
        }
    }
}
