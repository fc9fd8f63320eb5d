package co.raltania.sdk.media

import android.net.Uri
import java.io.Serializable

/**
 * Configuration object for the Raltania Image Cropper
 */
data class RaltaniaCropOptions(
    val sourceUriString: String = "",
    
    // Target Shape and Ratio
    val cropShape: RaltaniaCropShape = RaltaniaCropShape.CIRCLE,
    val aspectRatioX: Int = 1,
    val aspectRatioY: Int = 1,
    val fixAspectRatio: Boolean = true,
    
    // Target Geometry Constraints
    val maxOutputWidth: Int = 1080,
    val maxOutputHeight: Int = 1080,
    
    // Compression & Output Formatting
    val compressFormat: RaltaniaCompressFormat = RaltaniaCompressFormat.WEBP,
    val compressQuality: Int = 85,
    val maxFileSizeBytes: Long = 0L,
    
    // Branding & Aesthetics
    val toolbarTitle: String = "Crop Photo",
    val primaryColorHex: String = "#9333EA",
    val backgroundColorHex: String = "#0A0314"
) : Serializable {
    /**
     * Kept as a string because Uri is not Serializable. Parsed again on every read, so each access
     * gives a new Uri; a blank or whitespace-only string gives null rather than an empty Uri.
     */
    val sourceUri: Uri?
        get() = if (sourceUriString.isNotBlank()) Uri.parse(sourceUriString) else null
}
