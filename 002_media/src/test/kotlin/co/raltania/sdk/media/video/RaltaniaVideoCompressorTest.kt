package co.raltania.sdk.media.video

import android.content.Context
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import co.raltania.sdk.media.video.watermark.RaltaniaEndCardConfig
import co.raltania.sdk.media.video.watermark.RaltaniaWatermarkConfig
import co.raltania.sdk.media.video.watermark.RaltaniaWatermarkRenderer
import co.raltania.sdk.media.video.FakeAvc.FRAME
import co.raltania.sdk.media.video.FakeAvc.H
import co.raltania.sdk.media.video.FakeAvc.W
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Sets the device up with an H.264 decoder that turns each 16-byte sample into a grey NV12 frame
 * and an encoder that keeps its input, and makes a file whose text is [key] a clip of 3 samples.
 */
object FakeAvc {
    const val W = 320
    const val H = 240
    const val FRAME = W * H * 3 / 2

    fun clip(key: String) {
        // The extractor knows any file it opens by its contents.
        DataSource.setFileDescriptorTransform { fd, _ -> FileInputStream(fd).readBytes().decodeToString() }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(16, FRAME) { input, output ->
            // The end-of-stream buffer is empty and decodes to nothing.
            if (input.hasRemaining()) {
                input.position(input.limit())
                output.put(ByteArray(FRAME) { 128.toByte() })
            }
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(FRAME, FRAME) { input, output -> output.put(input) })
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(key), format, ByteArray(3 * 16))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RaltaniaVideoCompressorTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val target = File(context.cacheDir, "out.mp4")
    private val progress = mutableListOf<Float>()

    private fun file(key: String) = Uri.fromFile(File(context.cacheDir, "$key.mp4").apply { writeText(key) })

    private fun compress(source: Uri, watermark: RaltaniaWatermarkConfig?): Result<File> {
        val latch = CountDownLatch(1)
        var result: Result<File>? = null
        RaltaniaVideoCompressor.compress(context, source, target, RaltaniaVideoQuality.Custom(frameRate = 10),
            watermark, { progress.add(it) }) { result = it; latch.countDown() }
        assertTrue(latch.await(30, TimeUnit.SECONDS))
        return result!!
    }

    // The encoder keeps its input, so the target holds the NV12 frames as they were encoded.
    private fun luma(bytes: ByteArray, frame: Int, pixel: Int) = bytes[frame * FRAME + pixel].toInt() and 0xff

    @Test
    fun compressDrawsTheWatermarkOverEveryFrameAndAppendsTheEndCard() {
        FakeAvc.clip("clip")
        val config = RaltaniaWatermarkConfig(endCard = RaltaniaEndCardConfig(durationMs = 300))

        val bytes = compress(file("clip"), config).getOrThrow().readBytes()

        assertEquals(1f, progress.last())
        // 3 frames of the clip, then 300 ms of end card at 10 frames a second.
        assertEquals(6 * FRAME, bytes.size)
        val badge = RaltaniaWatermarkRenderer.createWatermarkBitmap(W, H, config)!!
        val mark = (0 until W * H).maxBy { Color.alpha(badge.getPixel(it % W, it / W)) }
        for (frame in 0 until 3) {
            assertEquals(128, luma(bytes, frame, 0))
            assertTrue(Math.abs(luma(bytes, frame, mark) - 128) > 20)
        }
        // The end card's translucent dark background, laid over black.
        for (frame in 3 until 6) assertEquals(16, luma(bytes, frame, 0))
    }

    @Test
    fun compressFailsWithoutAVideoTrackOrAReadableSource() {
        FakeAvc.clip("clip")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("voice"), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), ByteArray(16))

        assertTrue(compress(file("voice"), null).exceptionOrNull()!!.message!!.startsWith("No video track"))
        assertFalse(target.exists())
        assertTrue(compress(Uri.fromFile(File(context.cacheDir, "missing.mp4")), null).isFailure)
    }
}
