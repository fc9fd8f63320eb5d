/*
 * Full-screen activity that hosts a RaltaniaCameraView and reports a capture back to its caller.
 * onCreate first reads the config from the launching Intent, then wires the view's callbacks, and
 * binds the view to its lifecycle last. Binding happens at once if CAMERA and RECORD_AUDIO are
 * both granted, and otherwise only after the user grants CAMERA. A photo or video finishes with
 * RESULT_OK and extras that hold the path and type, plus the duration for a video. Closing sets
 * RESULT_CANCELED, and an error only shows a toast.
 */
package co.raltania.sdk.media.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class RaltaniaCameraActivity : AppCompatActivity() {

    companion object {
        /**
         * Lets onRequestPermissionsResult tell its own permission request apart from any other.
         */
        const val RC_PERMISSIONS = 9101
        const val EXTRA_CONFIG = "raltania_camera_config"
        const val EXTRA_MODE = "raltania_camera_mode"
        const val EXTRA_RESULT_PATH = "raltania_camera_result_path"
        const val EXTRA_RESULT_TYPE = "raltania_camera_result_type"
        const val EXTRA_DURATION_MS = "raltania_camera_duration_ms"
        const val EXTRA_ERROR = "raltania_camera_error"
    }

    private lateinit var cameraView: RaltaniaCameraView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full screen without a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // The view is created only after the window feature call above, because
        // requestWindowFeature must run before setContentView or it throws.
        cameraView = RaltaniaCameraView(this)
        setContentView(cameraView)

        val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and newer the typed overload is used. Older versions use the untyped one
            // with a safe cast, so an extra of the wrong type gives null instead of throwing.
            intent.getSerializableExtra(EXTRA_CONFIG, RaltaniaCameraConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(EXTRA_CONFIG) as? RaltaniaCameraConfig
        }

        val modeOrdinal = intent.getIntExtra(EXTRA_MODE, RaltaniaCameraMode.PHOTO.ordinal)
        // When the config extra is missing, a default config is built from the mode ordinal, which
        // falls back to PHOTO's ordinal.
        val finalConfig = config ?: RaltaniaCameraConfig(defaultMode = RaltaniaCameraMode.values()[modeOrdinal])

        // The config is set before any listener or lifecycle binding, so the view has it from the
        // start.
        cameraView.config = finalConfig

        // Apply listeners
        cameraView.onCloseClicked = {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        cameraView.onPhotoCaptured = { photoFile ->
            val data = Intent().apply {
                putExtra(EXTRA_RESULT_PATH, photoFile.absolutePath)
                // These type strings must match what RaltaniaCamera.parseResult compares against.
                putExtra(EXTRA_RESULT_TYPE, "photo")
            }
            setResult(Activity.RESULT_OK, data)
            finish()
        }
        cameraView.onVideoRecorded = { videoFile, durationMs ->
            val data = Intent().apply {
                putExtra(EXTRA_RESULT_PATH, videoFile.absolutePath)
                putExtra(EXTRA_RESULT_TYPE, "video")
                // The duration is put as a Long so parseResult can read it with getLongExtra.
                putExtra(EXTRA_DURATION_MS, durationMs)
            }
            setResult(Activity.RESULT_OK, data)
            finish()
        }
        // An error neither sets a result nor finishes, so the user stays on the camera screen.
        cameraView.onError = { errorStr ->
            Toast.makeText(this, errorStr, Toast.LENGTH_SHORT).show()
        }

        // This runs last, so the view already has its config and listeners when it binds.
        checkAndRequestPermissions()
    }

    private fun checkAndRequestPermissions() {
        val permissions = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

        val missingPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // When nothing is missing, the view binds at once and no permission dialog appears.
        if (missingPermissions.isEmpty()) {
            cameraView.bindToLifecycle(this)
        } else {
            ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), RC_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_PERMISSIONS) {
            // The permission is found by name, because the arrays hold only the permissions that
            // were missing, in request order. Empty arrays from an interrupted request give false.
            val cameraGranted = permissions.indices.any {
                permissions[it] == Manifest.permission.CAMERA && grantResults[it] == PackageManager.PERMISSION_GRANTED
            }
            if (cameraGranted) {
                cameraView.bindToLifecycle(this)
            } else {
                Toast.makeText(this, "Camera permission is required to use camera.", Toast.LENGTH_LONG).show()
                // No result is set here, so the caller gets RESULT_CANCELED, which parseResult
                // turns into Cancelled.
                finish()
            }
        }
    }
}
