package co.raltania.sdk.cast

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

private const val TAG = "RaltaniaAudioMixer"

/**
 * Mixes a local audio file into the microphone samples of a cast room.
 *
 * start decodes the whole file to 16-bit PCM. Each microphone buffer handed to mixIntoBuffer takes
 * the next stretch of the file, as long in time as the buffer, so the position moves as buffers are
 * mixed. With loopback the same stretch is also played locally through an AudioTrack at the playout
 * volume.
 */
class RaltaniaAudioMixer(context: Context) {

    /** Told when the file has played through the last of its cycles. */
    interface OnAudioMixerListener {
        fun onAudioMixingFinished()
    }

    private val lock = Any()

    // The whole file as interleaved 16-bit samples, at its own rate and channel count.
    private var pcm = ShortArray(0)
    private var fileRate = 0
    private var fileChannels = 0
    private var frames = 0

    // In file frames within the current cycle; fractional because the rates may differ.
    private var position = 0.0
    private var cyclesLeft = 0
    private var loopback = false
    private var track: AudioTrack? = null

    @Volatile private var publishVolume = 1f
    @Volatile private var playoutVolume = 1f
    @Volatile private var listener: OnAudioMixerListener? = null

    /** True from a successful start until stop or the end of the last cycle, paused or not. */
    @Volatile
    var isPlaying = false
        private set

    @Volatile
    var isPaused = false
        private set

    /** Length of one cycle of the file in ms, 0 when nothing is loaded. */
    val duration: Long
        get() = synchronized(lock) { if (fileRate > 0) frames * 1000L / fileRate else 0L }

    /**
     * Stops any file already mixing, then decodes [filePath] and starts mixing it from the beginning.
     * [cycle] is how many times the file plays, -1 for ever. With [loopback] it is also heard
     * locally. Returns false when the file can't be opened or holds no audio.
     */
    fun start(filePath: String, loopback: Boolean, cycle: Int): Boolean {
        stop()
        val samples = runCatching { decode(filePath) }
            .onFailure { Log.e(TAG, "Can't decode $filePath: ${it.message}") }.getOrNull()
        if (samples == null || samples.size < fileChannels) {
            Log.e(TAG, "No audio can be read from $filePath")
            return false
        }
        synchronized(lock) {
            pcm = samples
            frames = samples.size / fileChannels
            position = 0.0
            cyclesLeft = cycle
            this.loopback = loopback
            isPaused = false
            isPlaying = true
        }
        Log.d(TAG, "Mixing $filePath: $fileRate Hz, $fileChannels ch, cycles $cycle")
        return true
    }

    /** Stops mixing and local playback and releases the decoded file. */
    fun stop() {
        synchronized(lock) { release() }
    }

    /** Holds the position; nothing is mixed or played until resume. */
    fun pause() {
        synchronized(lock) {
            if (!isPlaying) return
            isPaused = true
            track?.pause()
        }
    }

    fun resume() {
        synchronized(lock) {
            if (!isPlaying) return
            isPaused = false
            track?.play()
        }
    }

    /** Position within the current cycle in ms. */
    fun getCurrentPosition(): Long = synchronized(lock) {
        if (fileRate > 0) (minOf(position, frames.toDouble()) * 1000 / fileRate).toLong() else 0L
    }

    /** Volume (0..1) of the file in the published microphone samples. */
    fun setPublishVolume(volume: Float) {
        publishVolume = volume
    }

    /** Volume (0..1) of the file as heard locally with loopback. */
    fun setPlayoutVolume(volume: Float) {
        playoutVolume = volume
        synchronized(lock) { track?.setVolume(volume) }
    }

    /** The listener is called on the thread that mixed the file's last samples. */
    fun setListener(listener: OnAudioMixerListener?) {
        this.listener = listener
    }

    /**
     * Adds the next stretch of the file at the publish volume into [data], 16-bit little-endian
     * samples, interleaved when [channelCount] is more than one. The file is resampled and its
     * channels mapped to the buffer's, and each sum is clipped to 16 bits. Does nothing while
     * paused or stopped.
     */
    fun mixIntoBuffer(data: ByteArray, sampleRate: Int, channelCount: Int) {
        val finished: Boolean
        synchronized(lock) {
            if (!isPlaying || isPaused) return
            val count = data.size / 2 / channelCount
            val step = fileRate.toDouble() / sampleRate
            val stretch = ShortArray(count * channelCount)
            var filled = 0
            while (filled < count) {
                if (position >= frames) {
                    if (!hasNextCycle()) break
                    position -= frames
                    if (cyclesLeft > 0) cyclesLeft--
                }
                for (c in 0 until channelCount) stretch[filled * channelCount + c] = sampleAt(position, c, channelCount)
                position += step
                filled++
            }
            val volume = publishVolume
            for (k in 0 until filled * channelCount) {
                val mic = (data[2 * k].toInt() and 0xff) or (data[2 * k + 1].toInt() shl 8)
                val sum = (mic + stretch[k] * volume).roundToInt().coerceIn(-32768, 32767)
                data[2 * k] = sum.toByte()
                data[2 * k + 1] = (sum shr 8).toByte()
            }
            if (loopback && filled > 0) play(stretch, filled * channelCount, sampleRate, channelCount)
            finished = position >= frames && !hasNextCycle()
            if (finished) release()
        }
        if (finished) listener?.onAudioMixingFinished()
    }

    private fun hasNextCycle() = cyclesLeft < 0 || cyclesLeft > 1

    // Linear interpolation between neighbouring file frames; one output channel from a file with
    // more takes their average, more output channels than the file repeat its last channel.
    private fun sampleAt(pos: Double, channel: Int, channelCount: Int): Short {
        val i0 = pos.toInt()
        val i1 = if (i0 + 1 < frames) i0 + 1 else if (hasNextCycle()) 0 else i0
        val frac = pos - i0
        fun at(frame: Int): Double {
            val base = frame * fileChannels
            if (channelCount == 1 && fileChannels > 1) {
                return (0 until fileChannels).sumOf { pcm[base + it].toDouble() } / fileChannels
            }
            return pcm[base + minOf(channel, fileChannels - 1)].toDouble()
        }
        return (at(i0) * (1 - frac) + at(i1) * frac).roundToInt().toShort()
    }

    // Local playback at the microphone's format, so the stretch already converted is reused.
    private fun play(samples: ShortArray, size: Int, sampleRate: Int, channelCount: Int) {
        var t = track
        if (t == null || t.sampleRate != sampleRate || t.channelCount != channelCount) {
            t?.release()
            val mask = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            val minSize = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
            t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(
                    AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate).setChannelMask(mask).build()
                )
                .setBufferSizeInBytes(maxOf(minSize, sampleRate * channelCount)) // half a second
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            t.setVolume(playoutVolume)
            t.play()
            track = t
        }
        // Never blocks the recording thread: what doesn't fit is dropped.
        t.write(samples, 0, size, AudioTrack.WRITE_NON_BLOCKING)
    }

    private fun release() {
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
        pcm = ShortArray(0)
        frames = 0
        position = 0.0
        isPlaying = false
        isPaused = false
    }

    // Reads the first audio track; raw PCM is taken as it is, anything else goes through a decoder.
    private fun decode(filePath: String): ShortArray? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(filePath)
            val index = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            extractor.selectTrack(index)
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            fileRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            fileChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val out = ByteArrayOutputStream()
            if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) {
                val buffer = ByteBuffer.allocate(1 shl 18)
                while (true) {
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    out.write(buffer.array(), 0, size)
                    extractor.advance()
                }
            } else {
                codec = MediaCodec.createDecoderByType(mime)
                codec.configure(format, null, null, 0)
                codec.start()
                decodeWith(codec, extractor, out)
            }
            val shorts = ShortArray(out.size() / 2)
            ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
            return shorts
        } finally {
            codec?.let { runCatching { it.stop() }; it.release() }
            extractor.release()
        }
    }

    private fun decodeWith(codec: MediaCodec, extractor: MediaExtractor, out: ByteArrayOutputStream) {
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        while (true) {
            if (!inputDone) {
                val inIndex = codec.dequeueInputBuffer(10_000)
                if (inIndex >= 0) {
                    val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val outIndex = codec.dequeueOutputBuffer(info, 10_000)
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The decoder may report another rate or channel count than the container did.
                fileRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                fileChannels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else if (outIndex >= 0) {
                val chunk = ByteArray(info.size)
                codec.getOutputBuffer(outIndex)!!.apply { position(info.offset) }.get(chunk)
                out.write(chunk)
                codec.releaseOutputBuffer(outIndex, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }
}
