/*
 * Describes how audio should be encoded: one of four fixed presets, a target size in bytes, or an
 * explicit bitrate, sample rate and channel count.
 */
package co.raltania.sdk.media.audio

sealed class RaltaniaAudioQuality {
    object VOICE_COMPACT : RaltaniaAudioQuality()
    object VOICE_STANDARD : RaltaniaAudioQuality()
    object MUSIC_STANDARD : RaltaniaAudioQuality()
    object MUSIC_HIGH : RaltaniaAudioQuality()
    data class TargetSize(val targetSizeBytes: Long) : RaltaniaAudioQuality()
    data class Custom(val bitRate: Int = 32000, val sampleRate: Int = 22050, val channelCount: Int = 1) : RaltaniaAudioQuality()

    companion object {
        /**
         * Both helpers use 1024-based units, so targetSizeMb(1.5f) gives 1572864 bytes.
         */
        @JvmStatic fun targetSizeKb(kb: Long): RaltaniaAudioQuality = TargetSize(kb * 1024L)
        @JvmStatic fun targetSizeMb(mb: Float): RaltaniaAudioQuality = TargetSize((mb * 1024 * 1024).toLong())
    }
}
