package co.raltania.sdk.media.video.watermark

import android.graphics.Bitmap
import android.graphics.Color

/**
 * End card configuration for branding at the end of a video.
 */
data class RaltaniaEndCardConfig(
    val isEnabled: Boolean = true,
    val durationMs: Long = 2500, // Default 2.5 seconds
    val showLogo: Boolean = true,
    val logo: Bitmap? = null,
    val showAppName: Boolean = true,
    val appName: String = "RaltaniaBase",
    val showTagline: Boolean = true,
    val tagline: String = "The Unified Cloud for Developers",
    val showCtaButton: Boolean = true,
    val ctaText: String = "Download Now",
    val backgroundColor: Int = Color.parseColor("#E6000000"), // 90% dark
    val ctaBackgroundColor: Int = Color.parseColor("#007AFF"),
    val ctaTextColor: Int = Color.WHITE
)
