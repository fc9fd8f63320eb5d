/*
 * Covers the camera screen under Robolectric: the intents the launch helpers build, which control
 * each config flag hides, and how the mode selector is filled. It also checks how the activity
 * reacts to denied permissions, to having no camera, and to captured media. Controls are found by
 * the start of their text through a depth-first search, not by id. The activity tests first grant
 * or deny CAMERA and RECORD_AUDIO. Errors from CameraX are awaited as toasts while the main looper
 * is idled.
 */
package co.raltania.sdk.media.camera

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.view.children
import co.raltania.sdk.media.camera.RaltaniaCameraActivity.Companion.EXTRA_CONFIG
import co.raltania.sdk.media.camera.RaltaniaCameraActivity.Companion.EXTRA_MODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RaltaniaCameraTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Flash is hidden and video is the default mode, so the intent extras and the hidden flash
     * control can both be checked.
     */
    private val config = RaltaniaCameraConfig.Builder().showFlash(false).defaultMode(RaltaniaCameraMode.VIDEO).build()

    // CameraX's provider is a process singleton.
    @After
    fun shutDownCameraX() {
        // Blocks until the shutdown finishes, so the next test does not start while CameraX is
        // still shutting down.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }

    @Test
    fun openContractAndLauncherStartTheCameraWithTheConfig() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        var result: RaltaniaCameraResult? = null
        val launcher = RaltaniaCamera.registerLauncher(host.get()) { result = it }
        val shadow = shadowOf(host.start().resume().get())
        RaltaniaCamera.open(host.get(), config)
        // open is expected to start the activity for a result with request code 1001.
        val opened = shadow.nextStartedActivityForResult
        assertEquals(1001, opened.requestCode)
        launcher.launch(config)
        val launched = shadow.nextStartedActivityForResult.intent
        // Both routes must carry the same component, the config as a serializable extra, and the
        // default mode as its ordinal.
        for (intent in listOf(opened.intent, launched)) {
            assertEquals(RaltaniaCameraActivity::class.java.name, intent.component!!.className)
            assertEquals(config, intent.getSerializableExtra(EXTRA_CONFIG))
            assertEquals(RaltaniaCameraMode.VIDEO.ordinal, intent.getIntExtra(EXTRA_MODE, -1))
        }
        // A result fed back for the launched intent reaches the launcher's callback, and the type
        // "photo" with a path parses into Photo.
        shadow.receiveResult(launched, Activity.RESULT_OK, Intent().putExtra(RaltaniaCameraActivity.EXTRA_RESULT_PATH, "/p.jpg").putExtra(RaltaniaCameraActivity.EXTRA_RESULT_TYPE, "photo"))
        assertEquals(RaltaniaCameraResult.Photo(File("/p.jpg")), result)
    }

    @Test
    fun eachFalseFlagHidesOnlyItsControl() {
        val view = RaltaniaCameraView(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        // d is the all-defaults config, and each case turns off exactly one of its flags.
        val d = RaltaniaCameraConfig()
        val cases = listOf(
            d.copy(showCloseButton = false) to "Close", d.copy(showFlashButton = false) to "Flash",
            d.copy(showGridButton = false) to "Grid", d.copy(showTimerButton = false) to "Timer",
            d.copy(showHdrButton = false) to "HDR", d.copy(showZoomControls = false) to "Zoom",
            d.copy(showGalleryButton = false) to "Gallery", d.copy(showFlipButton = false) to "Flip",
            d.copy(showShutterButton = false) to "Capture", d.copy(showBottomBar = false) to "Bar",
            d.copy(showModeSelector = false) to "Modes",
        )
        for ((config, hidden) in cases) {
            view.config = config
            for ((_, name) in cases) {
                // For each config, only the control named by its flag is GONE and every other
                // control stays visible. The message names both the control and the flag turned
                // off.
                assertEquals("$name with $hidden off", name == hidden, control(view, name).visibility == View.GONE)
            }
        }
    }

    @Test
    fun modeSelectorListsAllowedModesFromTheDefault() {
        val view = RaltaniaCameraView(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        view.config = RaltaniaCameraConfig(
            allowedModes = listOf(RaltaniaCameraMode.REELS_30S, RaltaniaCameraMode.PHOTO, RaltaniaCameraMode.VIDEO),
            defaultMode = RaltaniaCameraMode.VIDEO,
        )
        // The mode labels are siblings under Photo's parent, so they come back in display order.
        val modes = (find(view, "Photo")!!.parent as ViewGroup).children.toList()
        // Labels follow the order of allowedModes.
        assertEquals(listOf("Reels 30s", "Photo", "Video"), modes.map { (it as TextView).text.toString() })
        // Only the default mode, VIDEO, is selected. The shutter then reads Record, as checked
        // below.
        assertEquals(listOf(false, false, true), modes.map { it.isSelected })
        assertTrue(find(view, "Record") != null)
    }

    @Test
    fun cameraDeniedToastsAndFinishesCancelled() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        // Two denials answer the request, one for each permission it is expected to hold.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals("Camera permission is required to use camera.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // Finishing with no result data still parses as Cancelled.
        assertEquals(RaltaniaCameraResult.Cancelled, RaltaniaCamera.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent))
    }

    @Test
    fun withNoCameraBindingAndShutterReportErrorsAndCloseCancels() {
        // Both permissions are granted, but Robolectric offers no camera, so binding fails with a
        // toast.
        val activity = launch(CAMERA, RECORD_AUDIO)
        val view = cameraView(activity)
        // The config hides Flash even when the camera is available.
        assertEquals(View.GONE, find(view, "Flash")!!.visibility)
        awaitToast { it == "No camera available" }
        // The shutter reaches CameraX's recording and capture calls, which fail with no camera bound.
        find(view, "Record")!!.performClick()
        find(view, "Stop")!!.performClick()
        awaitToast { it!!.startsWith("Recording failed") }
        find(view, "Photo")!!.performClick()
        find(view, "Capture")!!.performClick()
        awaitToast { it!!.startsWith("Not bound") }
        // Close finishes the activity with RESULT_CANCELED.
        find(view, "Close")!!.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun capturesReturnOkParsedIntoPhotoAndVideo() {
        val photo = launch(CAMERA)
        // The view's callbacks are called directly, as if a capture had finished, to check how the
        // activity packs the result.
        cameraView(photo).onPhotoCaptured!!(File("/c/p.jpg"))
        assertEquals(RaltaniaCameraResult.Photo(File("/c/p.jpg")), result(photo))
        val video = launch(CAMERA)
        // The duration in ms travels with the file and comes back in Video.
        cameraView(video).onVideoRecorded!!(File("/c/v.mp4"), 4200L)
        assertEquals(RaltaniaCameraResult.Video(File("/c/v.mp4"), 4200L), result(video))
    }

    private fun launch(vararg granted: String): RaltaniaCameraActivity {
        shadowOf(app).grantPermissions(*granted)
        // Every permission not granted is denied, so each launch sees exactly the given set.
        shadowOf(app).denyPermissions(*arrayOf(CAMERA, RECORD_AUDIO).filter { it !in granted }.toTypedArray())
        val intent = RaltaniaCamera.contract().createIntent(app, config)
        return Robolectric.buildActivity(RaltaniaCameraActivity::class.java, intent).setup().get()
    }

    private fun cameraView(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RaltaniaCameraView

    private fun result(activity: Activity): RaltaniaCameraResult {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return RaltaniaCamera.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    // CameraX starts on its own threads and answers on the main looper.
    private fun awaitToast(match: (String?) -> Boolean) {
        // 200 tries, 50 ms apart, give CameraX about 10 s.
        for (i in 0 until 200) {
            shadowOf(getMainLooper()).idle()
            if (match(ShadowToast.getTextOfLatestToast())) return
            Thread.sleep(50)
        }
        // The message shows the latest toast that did arrive.
        throw AssertionError("no such toast: " + ShadowToast.getTextOfLatestToast())
    }

    private fun control(view: View, name: String): View = when (name) {
        "Zoom" -> find(view, "Zoom +")!!.parent as View
        "Modes" -> find(view, "Photo")!!.parent as View
        "Bar" -> find(view, "Gallery")!!.parent as View
        else -> find(view, name)!!
    }

    private fun find(v: View, text: String): View? =
        if (v is TextView && v.text.startsWith(text)) v
        else (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it, text) }
}
