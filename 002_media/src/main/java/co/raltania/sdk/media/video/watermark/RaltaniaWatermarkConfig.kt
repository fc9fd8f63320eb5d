package co.raltania.sdk.media.video.watermark

import android.graphics.Bitmap

/**
 * Watermark and end card configuration for branding.
 */
data class RaltaniaWatermarkConfig(
    val isEnabled: Boolean = true,
    
    // Logo Watermark
    val showLogo: Boolean = true,
    val logo: Bitmap? = null,
    
    // Text Watermark
    val showTitle: Boolean = true,
    val title: String? = "RaltaniaBase",
    
    val showSubtitle: Boolean = true,
    val subtitle: String? = null,
    
    // Appearance
    val position: WatermarkPosition = WatermarkPosition.BOTTOM_RIGHT,
    val opacity: Float = 0.85f,
    val marginPx: Int = 32,
    val textColor: Int = android.graphics.Color.WHITE,
    
    // End Card
    val endCard: RaltaniaEndCardConfig? = null
)
