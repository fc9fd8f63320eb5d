/*
 * Starts the camera screen and turns what it returns into a RaltaniaCameraResult. It offers two
 * paths. The legacy path uses open(), after which the caller's onActivityResult must pass the
 * result code and Intent to parseResult. The other path uses contract() or registerLauncher with
 * the Activity Result API. The config goes into the launch Intent as a serializable extra, and its
 * mode ordinal is added next to it.
 */
package co.raltania.sdk.media.camera

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import java.io.File

object RaltaniaCamera {

    /**
     * Get an activity result contract for launching camera via ActivityResultLauncher.
     */
    fun contract(): ActivityResultContract<RaltaniaCameraConfig, RaltaniaCameraResult> {
        return RaltaniaCameraConfigContract()
    }

    /**
     * Launch camera!
     */
    fun open(
        activity: Activity,
        config: RaltaniaCameraConfig,
        requestCode: Int = 1001
    ) {
        val intent = Intent(activity, RaltaniaCameraActivity::class.java).apply {
            putExtra(RaltaniaCameraActivity.EXTRA_CONFIG, config)
            // The activity reads this ordinal only when the config extra cannot be read back, and
            // then builds a default config in that mode.
            putExtra(RaltaniaCameraActivity.EXTRA_MODE, config.defaultMode.ordinal)
        }
        // The caller's onActivityResult must match this request code (1001 unless given) before
        // handing the result to parseResult.
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Utility convenience method to quickly launch the camera activity.
     */
    fun open(
        activity: Activity,
        mode: RaltaniaCameraMode = RaltaniaCameraMode.PHOTO,
        requestCode: Int = 1001
    ) {
        // Every config field other than the mode keeps its default value.
        val config = RaltaniaCameraConfig(defaultMode = mode)
        open(activity, config, requestCode)
    }

    /**
     * Quickly registers an Activity Result Launcher.
     */
    fun registerLauncher(
        activity: AppCompatActivity,
        callback: (RaltaniaCameraResult) -> Unit
    ): ActivityResultLauncher<RaltaniaCameraConfig> {
        // AndroidX requires this registration before the activity reaches STARTED, so call it
        // during setup, such as in onCreate.
        return activity.registerForActivityResult(RaltaniaCameraConfigContract()) { result ->
            callback(result)
        }
    }

    /**
     * Parses Activity Result manually.
     */
    fun parseResult(
        resultCode: Int,
        data: Intent?
    ): RaltaniaCameraResult {
        // A non-OK code, a null Intent or a missing path all give Cancelled, so a failed capture
        // looks the same as a cancel.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val path = data.getStringExtra(RaltaniaCameraActivity.EXTRA_RESULT_PATH)
            val type = data.getStringExtra(RaltaniaCameraActivity.EXTRA_RESULT_TYPE)
            val durationMs = data.getLongExtra(RaltaniaCameraActivity.EXTRA_DURATION_MS, 0L)

            if (path != null) {
                val file = File(path)
                // Any type other than exactly "photo", including null, becomes a Video, and its
                // duration is 0 when the extra is absent.
                return if (type == "photo") {
                    RaltaniaCameraResult.Photo(file)
                } else {
                    RaltaniaCameraResult.Video(file, durationMs)
                }
            }
        }
        return RaltaniaCameraResult.Cancelled
    }
}
