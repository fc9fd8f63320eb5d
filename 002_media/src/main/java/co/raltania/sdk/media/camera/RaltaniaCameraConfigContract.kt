package co.raltania.sdk.media.camera

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Advanced [ActivityResultContract] that passes a full [RaltaniaCameraConfig]
 * to the camera, controlling which UI elements are shown.
 *
 * Usage:
 * ```kotlin
 * val launcher = registerForActivityResult(RaltaniaCameraConfigContract()) { result ->
 *     when (result) {
 *         is RaltaniaCameraResult.Photo -> { ... }
 *         else -> {}
 *     }
 * }
 *
 * // Launch with config
 * launcher.launch(RaltaniaCameraConfig.Builder()
 *     .showFlash(false)
 *     .modes(RaltaniaCameraMode.PHOTO)
 *     .build()
 * )
 * ```
 */
class RaltaniaCameraConfigContract : ActivityResultContract<RaltaniaCameraConfig, RaltaniaCameraResult>() {
    override fun createIntent(context: Context, input: RaltaniaCameraConfig): Intent {
        return Intent(context, RaltaniaCameraActivity::class.java).apply {
            // The whole config is sent as a Serializable extra, so every field added to
            // RaltaniaCameraConfig has to be serializable.
            putExtra(RaltaniaCameraActivity.EXTRA_CONFIG, input)
            // The mode is also sent on its own as an enum ordinal, so reordering RaltaniaCameraMode
            // changes which mode this number means.
            putExtra(RaltaniaCameraActivity.EXTRA_MODE, input.defaultMode.ordinal)
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): RaltaniaCameraResult {
        return RaltaniaCamera.parseResult(resultCode, intent)
    }
}
