/*
 * Builds the launch input for a crop screen and turns that screen's result back into a typed
 * value. Builder collects settings over defaults and flattens them into a RaltaniaCropOptions,
 * turning the source Uri into a string. buildIntent wraps those options in an Intent for
 * RaltaniaCropActivity, and CropContract.createIntent puts options under the same extra key, so
 * the activity gets identical input either way. CropContract.parseResult then reads the result
 * extras into Success, Cancelled or Error. Every setter mutates and returns the same Builder, so
 * settings accumulate until a build call.
 */
package co.raltania.sdk.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * RaltaniaCropper
 *
 * Image cropping and compression entry point.
 *
 * Builder API from Java:
 * ```java
 * RaltaniaCropper.INSTANCE.with(context)
 *     .setSourceUri(uri)
 *     .setCropShape(RaltaniaCropShape.CIRCLE)
 *     .setAspectRatio(1, 1)
 *     .setMaxOutputSize(800, 800)
 *     .setCompressionFormat(RaltaniaCompressFormat.WEBP)
 *     .setCompressionQuality(85)
 *     .setMaxFileSizeBytes(1024 * 200) // 200 KB max
 *     .buildIntent();
 * ```
 */
object RaltaniaCropper {

    /**
     * Start the builder chain.
     */
    fun with(context: Context): Builder {
        return Builder(context)
    }

    /**
     * Result events returned after a crop operation.
     */
    sealed class Result {
        data class Success(
            val uri: Uri,
            val width: Int,
            val height: Int,
            val fileSizeBytes: Long,
            val format: RaltaniaCompressFormat
        ) : Result()

        data class Error(val message: String) : Result()

        object Cancelled : Result()
    }

    /**
     * The Builder powering the fluent Java/Kotlin API.
     */
    class Builder(private val context: Context) {
        /**
         * Stays null until setSourceUri is called, and buildOptions then sends an empty string in
         * its place.
         */
        private var sourceUri: Uri? = null
        private var cropShape: RaltaniaCropShape = RaltaniaCropShape.CIRCLE
        private var aspectRatioX: Int = 1
        private var aspectRatioY: Int = 1
        /**
         * setAspectRatio sets this back to true, so setFixAspectRatio(false) only takes effect if
         * it is called after setAspectRatio.
         */
        private var fixAspectRatio: Boolean = true
        private var maxOutputWidth: Int = 1080
        private var maxOutputHeight: Int = 1080
        private var compressFormat: RaltaniaCompressFormat = RaltaniaCompressFormat.WEBP
        private var compressQuality: Int = 85
        private var maxFileSizeBytes: Long = 0L
        private var toolbarTitle: String = "Crop Photo"
        private var primaryColorHex: String = "#9333EA" // Purple accent
        /**
         * No setter assigns this, so built options always carry this default.
         */
        private var backgroundColorHex: String = "#0A0314" // Dark purple background

        fun setSourceUri(uri: Uri) = apply { this.sourceUri = uri }

        fun setCropShape(shape: RaltaniaCropShape) = apply { this.cropShape = shape }

        fun setAspectRatio(x: Int, y: Int) = apply {
            this.aspectRatioX = x
            this.aspectRatioY = y
            this.fixAspectRatio = true
        }

        fun setFixAspectRatio(fix: Boolean) = apply { this.fixAspectRatio = fix }

        fun setMaxOutputSize(width: Int, height: Int) = apply {
            this.maxOutputWidth = width
            this.maxOutputHeight = height
        }

        fun setCompressionFormat(format: RaltaniaCompressFormat) = apply {
            this.compressFormat = format
        }

        fun setCompressionQuality(quality: Int) = apply {
            this.compressQuality = quality
        }

        fun setMaxFileSizeBytes(bytes: Long) = apply {
            this.maxFileSizeBytes = bytes
        }

        fun setToolbarTitle(title: String) = apply { this.toolbarTitle = title }

        fun setPrimaryColor(colorHex: String) = apply { this.primaryColorHex = colorHex }

        /**
         * Each call makes new options from the fields as they are now, so setters called
         * afterwards need another build to take effect.
         */
        fun buildOptions(): RaltaniaCropOptions {
            return RaltaniaCropOptions(
                sourceUriString = sourceUri?.toString() ?: "",
                cropShape = cropShape,
                aspectRatioX = aspectRatioX,
                aspectRatioY = aspectRatioY,
                fixAspectRatio = fixAspectRatio,
                maxOutputWidth = maxOutputWidth,
                maxOutputHeight = maxOutputHeight,
                compressFormat = compressFormat,
                compressQuality = compressQuality,
                maxFileSizeBytes = maxFileSizeBytes,
                toolbarTitle = toolbarTitle,
                primaryColorHex = primaryColorHex,
                backgroundColorHex = backgroundColorHex
            )
        }

        fun buildIntent(): Intent {
            return Intent(context, RaltaniaCropActivity::class.java).apply {
                // Carries every builder field as one RaltaniaCropOptions under EXTRA_OPTIONS, the
                // key CropContract also uses.
                putExtra(RaltaniaCropActivity.EXTRA_OPTIONS, buildOptions())
            }
        }
    }

    /**
     * Activity Result contract that launches the crop screen and parses its result.
     */
    class CropContract : ActivityResultContract<RaltaniaCropOptions, Result>() {

        override fun createIntent(context: Context, input: RaltaniaCropOptions): Intent {
            return Intent(context, RaltaniaCropActivity::class.java).apply {
                // Must use the same EXTRA_OPTIONS key as Builder.buildIntent, so both launch
                // paths give the activity identical input.
                putExtra(RaltaniaCropActivity.EXTRA_OPTIONS, input)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Result {
            // Success needs all three of RESULT_OK, a non-null intent and a non-empty URI string;
            // RESULT_OK without a URI falls through to the Error branch, not to Cancelled.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                val outUriString = intent.getStringExtra(RaltaniaCropActivity.EXTRA_RESULT_URI)
                if (!outUriString.isNullOrEmpty()) {
                    val uri = Uri.parse(outUriString)
                    // Missing width, height or size extras come back as 0 rather than failing the
                    // result.
                    val width = intent.getIntExtra(RaltaniaCropActivity.EXTRA_OUTPUT_WIDTH, 0)
                    val height = intent.getIntExtra(RaltaniaCropActivity.EXTRA_OUTPUT_HEIGHT, 0)
                    val size = intent.getLongExtra(RaltaniaCropActivity.EXTRA_FILE_SIZE, 0L)
                    // A missing format name becomes "WEBP"; valueOf is case sensitive and throws
                    // for any name that matches no constant, for example lowercase "webp", and the
                    // catch also maps that case to WEBP.
                    val formatStr = intent.getStringExtra(RaltaniaCropActivity.EXTRA_FORMAT) ?: "WEBP"
                    val format = try {
                        RaltaniaCompressFormat.valueOf(formatStr)
                    } catch (e: Exception) {
                        RaltaniaCompressFormat.WEBP
                    }

                    return Result.Success(uri, width, height, size, format)
                }
            }

            // Cancellation is decided by the result code alone, so any extras sent with a cancel
            // are ignored.
            if (resultCode == Activity.RESULT_CANCELED) {
                return Result.Cancelled
            }

            // Reached for result codes other than OK and CANCELED, and for OK without a usable
            // URI; the fallback text is used when the intent is null or has no error extra.
            val error = intent?.getStringExtra(RaltaniaCropActivity.EXTRA_ERROR_MESSAGE) ?: "Unknown cropping error"
            return Result.Error(error)
        }
    }
}
