package co.raltania.sdk.media.audio

import android.content.Context
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Audio recorder for Sugunabase.
 * Uses Android MediaRecorder with the AAC encoder to record voice notes into MPEG-4 files.
 */
class RaltaniaAudioRecorder(private val context: Context) {

    private var mediaRecorder: MediaRecorder? = null
    private var currentOutputFile: File? = null
    private var isRecording = false

    /** Output bitrate (lower = smaller files). Default 128 Kbps. */
    var bitRate: Int = 128000

    /** Sample rate. Default 44100 Hz. */
    var sampleRate: Int = 44100

    /** Audio Source for hardware levels. Default to MediaRecorder.AudioSource.MIC */
    var audioSource: Int = MediaRecorder.AudioSource.MIC

    private var noiseSuppressor: NoiseSuppressor? = null
    private var echoCanceler: AcousticEchoCanceler? = null

    /**
     * Reports the current amplitude peak to the callback.
     * Invoked every 50ms while recording, e.g. for UI waveform animations.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var amplitudeCallback: ((Float) -> Unit)? = null
    private val amplitudeRunnable = object : Runnable {
        override fun run() {
            // The next poll is scheduled only inside this check, so polling ends once recording
            // stops.
            if (isRecording && mediaRecorder != null) {
                try {
                    val maxAmp = mediaRecorder?.maxAmplitude ?: 0
                    // Convert amplitude to a clear 0–100 scale range
                    // Max amplitude of 16-bit shorts is 32767
                    val ratio = maxAmp.toFloat() / 32767f
                    // Example: maxAmplitude 16383 gives a ratio of about 0.5, so 50.0 is reported.
                    // coerceIn keeps the result within 0 to 100.
                    val percentage = (ratio * 100f).coerceIn(0f, 100f)
                    amplitudeCallback?.invoke(percentage)
                } catch (e: Exception) {}
                // Poll again after 50ms
                handler.postDelayed(this, 50)
            }
        }
    }

    /**
     * Initializes and starts local file audio compression recording.
     * @param outputFile Optional target file. If null, creates a unique one in the cache directory.
     * @param onAmplitude Listener triggered with real-time volume percentage values (0.0-100.0) for UI graphics.
     * @return The output [File] where the compressed audio will be saved upon stop.
     */
    fun startRecording(outputFile: File? = null, onAmplitude: ((Float) -> Unit)? = null): File {
        // A session already running is stopped first and its file kept; only the newest path is
        // tracked.
        if (isRecording) {
            stopRecording()
        }

        val targetFile = outputFile ?: File(context.cacheDir, "sugunabase_audio_note_${System.currentTimeMillis()}.m4a")
        currentOutputFile = targetFile
        amplitudeCallback = onAmplitude

        // Initialize recorder session
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

        // MediaRecorder requires this order: source, then output format, then encoder settings and
        // file, then prepare() before start().
        recorder.apply {
            setAudioSource(audioSource)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(bitRate)
            setAudioSamplingRate(sampleRate)
            setOutputFile(targetFile.absolutePath)
            try {
                prepare()
                start()
            } catch (e: Exception) {
                release()
                throw e
            }
        }

        // These are set only after start() returns, so a throw from prepare() or start() leaves
        // isRecording false, with that recorder released. The file and callback are already
        // assigned by then.
        mediaRecorder = recorder
        isRecording = true

        // Setup hardware noise suppressor and echo canceler on active recordings
        try {
            // Effects are attached after start(). Any failure here is ignored and recording
            // continues without them.
            // The effects go on the recording's own audio session.
            val sessionId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                recorder.activeRecordingConfiguration?.clientAudioSessionId ?: 0
            } else 0
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId).apply { setEnabled(true) }
            }
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(sessionId).apply { setEnabled(true) }
            }
        } catch (e: Exception) {
            // Ignore if hardware additions are not supported on the device
        }

        // Start amplitude polling
        handler.post(amplitudeRunnable)
        return targetFile
    }

    /**
     * Stops recording safely, releasing the recorder and the hardware effects.
     * @return The output file on disk.
     */
    fun stopRecording(): File? {
        if (!isRecording) return currentOutputFile
        // The pending poll is dropped before the recorder is released, so it cannot read a
        // released recorder.
        handler.removeCallbacks(amplitudeRunnable)
        isRecording = false

        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
            // Ignore failures while stopping the recorder
        } finally {
            // Reset, released and cleared whether or not stop() threw, so no later call reuses
            // this instance.
            mediaRecorder?.reset()
            mediaRecorder?.release()
            mediaRecorder = null
        }

        // Cleanup audio hardware effects
        noiseSuppressor?.release()
        noiseSuppressor = null
        echoCanceler?.release()
        echoCanceler = null

        return currentOutputFile
    }

    /**
     * Stops recording immediately and deletes the recorded file.
     */
    fun cancelRecording() {
        // When nothing is recording, this still deletes the file from the last stopped session.
        stopRecording()
        currentOutputFile?.let {
            if (it.exists()) it.delete()
        }
        currentOutputFile = null
    }

    fun isCurrentlyRecording(): Boolean = isRecording
}
