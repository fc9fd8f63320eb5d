package co.raltania.sdk.media.video

/**
 * Raltania SDK — Video Quality
 *
 * Quality presets, a target file size or custom encoding parameters for video compression.
 */
sealed class RaltaniaVideoQuality {
    object ULTRA_LOW : RaltaniaVideoQuality()
    object LOW       : RaltaniaVideoQuality()
    object MEDIUM    : RaltaniaVideoQuality()
    object HIGH      : RaltaniaVideoQuality()
    /**
     * targetSizeBytes is in bytes, not kilobytes.
     */
    data class TargetSize(val targetSizeBytes: Long) : RaltaniaVideoQuality()
    data class Custom(
        val maxWidth: Int       = 480,
        val maxHeight: Int      = 480,
        val videoBitrate: Int   = 600_000,
        val frameRate: Int      = 24,
        val iFrameInterval: Int = 2,   // seconds between keyframes
        val audioBitrate: Int   = 32_000
    ) : RaltaniaVideoQuality()

    companion object {
        @JvmStatic
        fun targetSizeKb(kb: Long): RaltaniaVideoQuality = TargetSize(kb * 1024)

        @JvmStatic
        fun targetSizeMb(mb: Float): RaltaniaVideoQuality = TargetSize((mb * 1024 * 1024).toLong())
    }
}
