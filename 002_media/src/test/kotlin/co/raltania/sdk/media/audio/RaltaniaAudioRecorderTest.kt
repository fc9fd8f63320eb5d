/*
 * Runs the audio recorder against Robolectric's shadow recorder. It advances the main looper to
 * collect amplitude callbacks, then checks stop and cancel.
 */
package co.raltania.sdk.media.audio

import android.os.Looper.getMainLooper
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RaltaniaAudioRecorderTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun recordsReportsAmplitudeStopsAndCancels() {
        val recorder = RaltaniaAudioRecorder(ctx)
        val levels = mutableListOf<Float>()
        val file = recorder.startRecording { levels += it }
        // With no file given, the recording is placed in the cache directory.
        assertEquals(ctx.cacheDir, file.parentFile)
        assertTrue(recorder.isCurrentlyRecording())
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(120))
        // 120 ms of looper time is expected to give three amplitude reports.
        assertEquals(3, levels.size)
        assertEquals(file, recorder.stopRecording())
        assertFalse(recorder.isCurrentlyRecording())
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200))
        // After stop, another 200 ms adds no levels, so the polling ended with the recording.
        assertEquals(3, levels.size)

        val note = recorder.startRecording(File(ctx.cacheDir, "note.m4a"))
        note.writeText("aac") // the shadow recorder writes nothing
        recorder.cancelRecording()
        // Cancel is expected to delete the output file.
        assertFalse(note.exists())
    }
}
