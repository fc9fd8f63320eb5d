/*
 * Checks RaltaniaAudioMixer against Robolectric's media shadows. pcmFile registers a known ramp as
 * the extractor's only track, and each test starts the mixer on it. Buffers of zeros or of known
 * samples then go through mixIntoBuffer, so every output sample can be worked out by hand. One
 * test drives the mixer through RaltaniaMediasoupClient, feeding buffers in through the client's
 * private audio device module. The others use the mixer alone to cover rate and channel
 * conversion, clipping, pausing, cycles, the decoder path and a missing file.
 */
package co.raltania.sdk.cast

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.webrtc.audio.JavaAudioDeviceModule
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class RaltaniaAudioMixerTest {

    @get:Rule
    val dir = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    // 100 ms of 8 kHz mono PCM rising by 100 a frame; the media extractor's shadow is told its track.
    private val ramp = ShortArray(800) { (it * 100 % 30000).toShort() }

    /**
     * The same bytes go into the file and into the extractor's shadow, and the shadow is what the
     * mixer reads through setDataSource. newFile fails when the name already exists, so each test
     * calls this at most once.
     */
    private fun pcmFile(mime: String = MediaFormat.MIMETYPE_AUDIO_RAW): String {
        val bytes = bytes(ramp)
        val file = dir.newFile("music").apply { writeBytes(bytes) }
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(file.path), MediaFormat.createAudioFormat(mime, 8000, 1), bytes
        )
        return file.path
    }

    private fun shorts(data: ByteArray) = ShortArray(data.size / 2).also {
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it)
    }

    private fun bytes(samples: ShortArray) = ByteBuffer.allocate(samples.size * 2)
        .order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array()

    @Test
    fun clientMixesFileIntoMicrophoneSamples() {
        // Every listener method returns Unit, so a proxy that answers null to every call is a
        // listener that ignores all events.
        val listener = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(RaltaniaCast.CastEventListener::class.java)
        ) { _, _, _ -> null } as RaltaniaCast.CastEventListener
        val client = RaltaniaMediasoupClient(context, null, listener)
        assertTrue(client.startAudioMixing(pcmFile(), loopback = true, cycle = 1))
        assertTrue(client.isAudioMixingPlaying())
        // 800 frames at 8000 Hz give 800 * 1000 / 8000 = 100 ms.
        assertEquals(100L, client.getAudioMixingDuration())
        client.setAudioMixingPublishVolume(50)

        // The client keeps its audio device module private; the stand-in delivers microphone buffers.
        val adm = RaltaniaMediasoupClient::class.java.getDeclaredField("audioDeviceModule")
            .apply { isAccessible = true }.get(client) as JavaAudioDeviceModule
        val mic = ByteArray(160 * 2)
        adm.deliverRecordedSamples(JavaAudioDeviceModule.AudioSamples(8000, 1, mic))

        // The microphone buffer is silent, so each sample is the ramp at the publish volume. Frame
        // 3 gives 300 * 0.5 = 150, so a volume of 50 halves the file.
        assertEquals((0 until 160).map { it * 50 }, shorts(mic).map { it.toInt() })
        // 160 frames at 8000 Hz move the position 160 * 1000 / 8000 = 20 ms.
        assertEquals(20L, client.getAudioMixingCurrentPosition())
    }

    @Test
    fun mixConvertsRateAndChannelsClipsAndPauses() {
        val mixer = RaltaniaAudioMixer(context)
        assertTrue(mixer.start(pcmFile(), false, 1))
        mixer.setPublishVolume(0.5f)

        // 16 kHz stereo: each file frame spans two buffer frames, interpolated, on both channels.
        val mic = ByteArray(100 * 2 * 2)
        // The step is 8000 / 16000 = 0.5, so buffer frame k reads file position k/2. Frame 3 falls
        // halfway between 100 and 200, giving 150, and half volume gives 75 = 3 * 25. The mono
        // file is copied to both channels, and the position ends at 50.
        mixer.mixIntoBuffer(mic, 16000, 2)
        assertEquals((0 until 100).flatMap { listOf(it * 25, it * 25) }, shorts(mic).map { it.toInt() })

        val loud = bytes(ShortArray(10) { 32000 })
        // Positions 50 to 59 add 2500 to 2950 on top of 32000, which passes 32767, so every sum is
        // clipped.
        mixer.mixIntoBuffer(loud, 8000, 1)
        assertEquals(List(10) { 32767 }, shorts(loud).map { it.toInt() })

        mixer.pause()
        // The position is now 60 frames, which is 60 * 1000 / 8000 = 7 ms after truncation, and it
        // must not move while paused.
        val held = mixer.getCurrentPosition()
        val paused = ByteArray(20)
        mixer.mixIntoBuffer(paused, 8000, 1)
        assertTrue(paused.all { it == 0.toByte() })
        assertEquals(held, mixer.getCurrentPosition())
        assertTrue(mixer.isPlaying && mixer.isPaused)

        mixer.resume()
        val resumed = ByteArray(2)
        mixer.mixIntoBuffer(resumed, 8000, 1)
        // Mixing picks up at frame 60, whose value 6000 at half volume gives 3000.
        assertEquals(60 * 100 / 2, shorts(resumed)[0].toInt())
    }

    @Test
    fun cyclesPlayThroughThenListenerIsCalled() {
        val mixer = RaltaniaAudioMixer(context)
        var finished = 0
        mixer.setListener(object : RaltaniaAudioMixer.OnAudioMixerListener {
            override fun onAudioMixingFinished() {
                finished++
            }
        })
        assertTrue(mixer.start(pcmFile(), true, 2))

        // One full cycle of 800 frames at step 1 leaves the position at 800. A cycle is still
        // left, so nothing finishes and the listener is not called.
        val first = ByteArray(800 * 2)
        mixer.mixIntoBuffer(first, 8000, 1)
        assertTrue(mixer.isPlaying)
        assertEquals(0, finished)

        // The second cycle starts the file again.
        val second = ByteArray(800 * 2)
        // This buffer starts at the end of the file, so the position wraps to 0 and the cycle
        // count drops to one. Reaching 800 again ends the last cycle, releases the file and calls
        // the listener once, on this thread.
        mixer.mixIntoBuffer(second, 8000, 1)
        assertEquals(ramp.toList(), shorts(second).toList())
        assertEquals(1, finished)
        assertFalse(mixer.isPlaying)

        // Once the file is released, mixIntoBuffer leaves buffers untouched.
        val after = ByteArray(20)
        mixer.mixIntoBuffer(after, 8000, 1)
        assertTrue(after.all { it == 0.toByte() })
    }

    @Test
    fun compressedFileGoesThroughDecoder() {
        // A decoder whose output is its input, so the decoded samples are the ramp again.
        ShadowMediaCodec.addDecoder("audio/x-ramp", ShadowMediaCodec.CodecConfig(512, 512) { input, output ->
            output.put(input)
        })
        // Any mime other than raw audio is decoded through MediaCodec. The duration still comes
        // out as 100 ms from the 8000 Hz, one-channel format.
        val mixer = RaltaniaAudioMixer(context)
        assertTrue(mixer.start(pcmFile("audio/x-ramp"), false, 1))
        assertEquals(100L, mixer.duration)
        val mic = ByteArray(800 * 2)
        mixer.mixIntoBuffer(mic, 8000, 1)
        assertEquals(ramp.toList(), shorts(mic).toList())
    }

    @Test
    fun missingFileDoesNotStart() {
        val mixer = RaltaniaAudioMixer(context)
        // No track was registered for this path, so start reads no audio and returns false before
        // it marks itself as playing.
        assertFalse(mixer.start(File(dir.root, "none.mp3").path, true, 1))
        assertFalse(mixer.isPlaying)
    }
}
