package co.raltania.sdk.cast

import android.content.Context

/**
 * Mixes a local audio file into the microphone samples of a cast room.
 */
class RaltaniaAudioMixer(context: Context) {

    /** Told when the file has played through the last of its cycles. */
    interface OnAudioMixerListener {
        fun onAudioMixingFinished()
    }

    val isPlaying: Boolean
        get() = false

    val isPaused: Boolean
        get() = false

    val duration: Long
        get() = 0L

    fun start(filePath: String, loopback: Boolean, cycle: Int): Boolean = notImplemented()

    fun stop(): Unit = notImplemented()

    fun pause(): Unit = notImplemented()

    fun resume(): Unit = notImplemented()

    fun getCurrentPosition(): Long = notImplemented()

    fun setPublishVolume(volume: Float): Unit = notImplemented()

    fun setPlayoutVolume(volume: Float): Unit = notImplemented()

    fun setListener(listener: OnAudioMixerListener?): Unit = notImplemented()

    fun mixIntoBuffer(data: ByteArray, sampleRate: Int, channelCount: Int): Unit = notImplemented()

    private fun notImplemented(): Nothing =
        throw NotImplementedError("RaltaniaAudioMixer: local audio mixing in cast rooms")
}
