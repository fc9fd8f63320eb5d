package co.raltania.sdk.cast

import android.content.Context
import android.media.AudioManager
import android.util.Log

private const val TAG = "RaltaniaAudioDevice"

/**
 * Routes a room's audio through Android's AudioManager: communication mode and audio focus while
 * remote audio plays, and the speaker or the earpiece as the app chooses.
 */
class RaltaniaAudioDeviceManager(context: Context) {

    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focusListener = AudioManager.OnAudioFocusChangeListener { Log.d(TAG, "Audio focus change: $it") }
    private var started = false
    private var savedMode = AudioManager.MODE_NORMAL

    /**
     * Called when remote audio arrives: puts audio in communication mode and takes audio focus for
     * voice. Later calls do nothing until [stop].
     */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        savedMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        Log.d(TAG, "Audio routing started")
    }

    /** Gives audio focus back and restores the mode found at [start]. Does nothing if not started. */
    @Synchronized
    fun stop() {
        if (!started) return
        started = false
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(focusListener)
        audioManager.mode = savedMode
        Log.d(TAG, "Audio routing stopped")
    }

    /** Routes room audio to the loudspeaker when [on], else to the earpiece. */
    fun setSpeakerphoneOn(on: Boolean) {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = on
    }
}
