/*
 * Builds a camera screen in code on CameraX's LifecycleCameraController and routes its controls
 * into one small state machine. Setting config, and construction itself, runs applyConfig, which
 * rebuilds the mode buttons, picks the default mode and lens, and sets the use case and selector.
 * Nothing reaches the camera until bindToLifecycle runs. A shutter press goes through countdown
 * and then to takePhoto or startRecording, and gallery picks reach the same capture callbacks. The
 * recording and counting fields lock mode changes and flips while a capture is pending, and every
 * failure ends in fail, which logs it and calls onError.
 */
package co.raltania.sdk.media.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.video.AudioConfig
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import java.io.File

private const val TAG = "RaltaniaCameraView"

/**
 * The camera screen, built in code: a CameraX preview under a top bar (close, flash, grid, timer,
 * HDR), zoom buttons, the mode selector and a bottom bar (gallery, shutter, flip). Each control is
 * shown or hidden by its flag in [config]. The camera starts only with [bindToLifecycle]; photos
 * and videos go to the capture callbacks, failures to [onError].
 */
@SuppressLint("MissingPermission", "SetTextI18n")
class RaltaniaCameraView(context: Context) : FrameLayout(context) {

    /** Setting a config shows or hides the controls and resets mode and lens to its defaults. */
    var config: RaltaniaCameraConfig = RaltaniaCameraConfig()
        set(value) {
            field = value
            applyConfig()
        }
    var onCloseClicked: (() -> Unit)? = null
    var onPhotoCaptured: ((File) -> Unit)? = null
    /**
     * The Long is milliseconds: recordedDurationNanos divided by 1_000_000 for recordings, or the
     * file's duration metadata (0 when absent) for gallery videos.
     */
    var onVideoRecorded: ((File, Long) -> Unit)? = null
    /**
     * Receives only the message; the throwable goes only to the log.
     */
    var onError: ((String) -> Unit)? = null

    private val controller = LifecycleCameraController(context)
    private val previewView = PreviewView(context)
    private val mainExecutor = ContextCompat.getMainExecutor(context)
    /**
     * Changed only through selectMode; countdown reads it when the count reaches zero to choose
     * photo or recording.
     */
    private var mode = RaltaniaCameraMode.PHOTO
    private var front = false
    /**
     * Holds ImageCapture flash constants; FLASH_MODE_ON also lights the torch for the length of a
     * recording.
     */
    private var flashMode = ImageCapture.FLASH_MODE_OFF
    /**
     * Cycles 0, 3, 10 seconds; 0 captures on the press itself.
     */
    private var timerSeconds = 0
    /**
     * True only while a countdown has seconds left; the shutter and mode buttons do nothing
     * meanwhile.
     */
    private var counting = false
    private var hdr = false
    /**
     * Stays null until HDR is first turned on, because it loads asynchronously in toggleHdr.
     */
    private var extensions: ExtensionsManager? = null
    /**
     * Non-null from startRecording until the Finalize event; the shutter then stops it, and mode
     * changes and flips are refused.
     */
    private var recording: Recording? = null
    /**
     * Re-registered on every gallery press, with the previous launcher unregistered first.
     */
    private var galleryLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    private val gridOverlay = object : View(context) {
        // Alpha 140 of 255 keeps the lines translucent over the preview.
        private val paint = Paint().apply { color = Color.WHITE; alpha = 140; strokeWidth = 2f }

        override fun onDraw(canvas: Canvas) {
            // Rule of thirds: two vertical and two horizontal lines.
            for (i in 1..2) {
                // For a 1080 x 1920 view the lines fall at x = 360 and 720, y = 640 and 1280.
                val x = width * i / 3f
                val y = height * i / 3f
                canvas.drawLine(x, 0f, x, height.toFloat(), paint)
                canvas.drawLine(0f, y, width.toFloat(), y, paint)
            }
        }
    }
    private val countdownText = TextView(context).apply {
        textSize = 72f
        setTextColor(Color.WHITE)
        visibility = GONE
    }
    private val closeButton = button("Close") { onCloseClicked?.invoke() }
    private val flashButton = button("Flash: Off") { cycleFlash() }
    private val gridButton = button("Grid: Off") { toggleGrid() }
    private val timerButton = button("Timer: Off") { cycleTimer() }
    private val hdrButton = button("HDR: Off") { toggleHdr() }
    private val zoomControls = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Linear zoom runs from 0 to 1, so ten presses cover the whole range.
        addView(button("Zoom +") { zoomBy(0.1f) })
        addView(button("Zoom -") { zoomBy(-0.1f) })
    }
    private val galleryButton = button("Gallery") { pickFromGallery() }
    private val shutterButton = button("Capture") { onShutter() }
    private val flipButton = button("Flip") { flip() }
    private val modeSelector = LinearLayout(context)
    /**
     * Each button gets an equal share of the bar's width; see row.
     */
    private val bottomBar = row(galleryButton, shutterButton, flipButton)

    init {
        setBackgroundColor(Color.BLACK)
        gridOverlay.visibility = GONE
        addView(previewView)
        addView(gridOverlay)
        addView(countdownText, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        addView(
            row(closeButton, flashButton, gridButton, timerButton, hdrButton),
            LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP)
        )
        addView(zoomControls, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        val bottom = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Five modes are wider than a phone: the selector scrolls.
            addView(HorizontalScrollView(context).apply { addView(modeSelector) })
            addView(bottomBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        addView(bottom, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // The controller is not bound yet, so the controller calls made here run inside safely and
        // report through fail instead of throwing out of the constructor.
        applyConfig()
    }

    /**
     * Starts the camera once CameraX is ready. No camera for the chosen lens, or a failed binding,
     * is reported through [onError].
     */
    fun bindToLifecycle(owner: LifecycleOwner) {
        val ready = controller.initializationFuture
        ready.addListener({
            safely {
                // Rethrows a failed CameraX initialisation, which safely turns into onError.
                ready.get()
                // The selector checked here is the one applyConfig set from isFrontCameraDefault,
                // with HDR if that was already on.
                if (controller.hasCamera(controller.cameraSelector)) {
                    // The preview is attached only now: attaching binds, and binding without a
                    // camera would throw inside layout.
                    previewView.controller = controller
                    controller.bindToLifecycle(owner)
                } else {
                    fail("No camera available", null)
                }
            }
        }, mainExecutor)
    }

    private fun applyConfig() {
        val c = config
        closeButton.isVisible = c.showCloseButton
        flashButton.isVisible = c.showFlashButton
        gridButton.isVisible = c.showGridButton
        timerButton.isVisible = c.showTimerButton
        hdrButton.isVisible = c.showHdrButton
        zoomControls.isVisible = c.showZoomControls
        galleryButton.isVisible = c.showGalleryButton
        flipButton.isVisible = c.showFlipButton
        shutterButton.isVisible = c.showShutterButton
        bottomBar.isVisible = c.showBottomBar
        modeSelector.isVisible = c.showModeSelector
        controller.isTapToFocusEnabled = c.enableTapToFocus
        controller.isPinchToZoomEnabled = c.enablePinchToZoom
        // Clearing first keeps repeated config sets from stacking duplicate mode buttons; the tag
        // lets selectMode find the chosen one.
        modeSelector.removeAllViews()
        for (m in c.allowedModes) modeSelector.addView(button(label(m)) { selectMode(m) }.apply { tag = m })
        // Has no effect while a recording runs or a countdown is pending, and the previous mode
        // then stays.
        selectMode(c.defaultMode)
        front = c.isFrontCameraDefault
        applySelector()
    }

    private fun selectMode(m: RaltaniaCameraMode) {
        // Keeping the mode fixed during a countdown makes the capture at zero match the mode the
        // countdown started in.
        if (recording != null || counting) return
        mode = m
        for (i in 0 until modeSelector.childCount) {
            val child = modeSelector.getChildAt(i)
            child.isSelected = child.tag == m
            // Unselected mode buttons are dimmed to 0.6 alpha.
            child.alpha = if (child.isSelected) 1f else 0.6f
        }
        val photo = m == RaltaniaCameraMode.PHOTO
        shutterButton.text = if (photo) "Capture" else "Record"
        // Only one capture use case is on at a time: PHOTO enables image capture, VIDEO and every
        // reel mode enable video capture.
        safely { controller.setEnabledUseCases(if (photo) CameraController.IMAGE_CAPTURE else CameraController.VIDEO_CAPTURE) }
    }

    private fun applySelector() {
        // Example: front lens with mirrorFrontCamera false gives scaleX -1, so the preview shows
        // the unmirrored image.
        val base = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // PreviewView mirrors the front camera by itself; flipping the view undoes it.
        previewView.scaleX = if (front && !config.mirrorFrontCamera) -1f else 1f
        safely {
            val ext = extensions
            controller.cameraSelector = when {
                // Also taken while toggleHdr is still loading the manager; the listener there
                // calls applySelector again once it is set.
                !hdr || ext == null -> base
                ext.isExtensionAvailable(base, ExtensionMode.HDR) -> ext.getExtensionEnabledCameraSelector(base, ExtensionMode.HDR)
                else -> {
                    // HDR missing for this lens turns the toggle back off, so the state and label
                    // match the plain selector that is used.
                    hdr = false
                    hdrButton.text = "HDR: Off"
                    fail("HDR is not available on this camera", null)
                    base
                }
            }
        }
    }

    private fun cycleFlash() {
        // Cycles OFF, ON, AUTO, then back to OFF.
        flashMode = when (flashMode) {
            ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_ON
            ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_AUTO
            else -> ImageCapture.FLASH_MODE_OFF
        }
        flashButton.text = when (flashMode) {
            ImageCapture.FLASH_MODE_ON -> "Flash: On"
            ImageCapture.FLASH_MODE_AUTO -> "Flash: Auto"
            else -> "Flash: Off"
        }
        safely { controller.imageCaptureFlashMode = flashMode }
    }

    private fun toggleGrid() {
        gridOverlay.isVisible = !gridOverlay.isVisible
        gridButton.text = if (gridOverlay.isVisible) "Grid: On" else "Grid: Off"
    }

    private fun cycleTimer() {
        // Any value other than 0 or 3 goes back to 0.
        timerSeconds = when (timerSeconds) { 0 -> 3; 3 -> 10; else -> 0 }
        timerButton.text = if (timerSeconds == 0) "Timer: Off" else "Timer: ${timerSeconds}s"
    }

    private fun toggleHdr() {
        hdr = !hdr
        hdrButton.text = if (hdr) "HDR: On" else "HDR: Off"
        // Turning HDR off, or turning it on once the manager exists, only needs the selector
        // reapplied.
        if (!hdr || extensions != null) return applySelector()
        // The extensions manager needs the provider, and both load asynchronously.
        val provider = ProcessCameraProvider.getInstance(context)
        provider.addListener({
            safely {
                val manager = ExtensionsManager.getInstanceAsync(context, provider.get())
                // Runs on the main thread; if HDR was switched off before the manager arrived,
                // applySelector sees hdr false and keeps the plain lens.
                manager.addListener({ safely { extensions = manager.get(); applySelector() } }, mainExecutor)
            }
        }, mainExecutor)
    }

    private fun zoomBy(step: Float) {
        // Before binding there is no zoom state, and 0 is assumed; 0.95 plus 0.1 is clamped to 1.
        val now = controller.zoomState.value?.linearZoom ?: 0f
        controller.setLinearZoom((now + step).coerceIn(0f, 1f))
    }

    private fun flip() {
        if (recording != null) return
        front = !front
        applySelector()
    }

    private fun onShutter() {
        // A press during the countdown neither cancels nor restarts it.
        if (counting) return
        // A running recording stops at once, without the timer.
        recording?.let { it.stop(); return }
        // With the timer off this is countdown(0), which captures at once.
        countdown(timerSeconds)
    }

    private fun countdown(left: Int) {
        // With a 3 second timer the text shows 3, 2 and 1 a second apart, then countdown(0) hides
        // it and captures.
        counting = left > 0
        countdownText.isVisible = counting
        countdownText.text = left.toString()
        if (counting) {
            // Posted on this view, so each tick runs on the main thread.
            postDelayed({ countdown(left - 1) }, 1000)
        } else if (mode == RaltaniaCameraMode.PHOTO) {
            takePhoto()
        } else {
            startRecording()
        }
    }

    private fun takePhoto() {
        val file = File(context.cacheDir, "raltania_photo_${System.currentTimeMillis()}.jpg")
        // Flips the saved photo so it matches the mirrored preview only when the front lens is
        // used and mirroring is asked for.
        val metadata = ImageCapture.Metadata().apply { isReversedHorizontal = front && config.mirrorFrontCamera }
        val options = ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build()
        safely {
            // The callbacks run on the main executor, so the capture callbacks can touch views.
            controller.takePicture(options, mainExecutor, object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    onPhotoCaptured?.invoke(file)
                }

                override fun onError(exception: ImageCaptureException) {
                    fail(exception.message ?: "Photo capture failed", exception)
                }
            })
        }
    }

    private fun startRecording() {
        val file = File(context.cacheDir, "raltania_video_${System.currentTimeMillis()}.mp4")
        // A reel stops by itself at its length; 0 means no limit.
        val options = FileOutputOptions.Builder(file).setDurationLimitMillis(reelLengthMs(mode)).build()
        // Without the RECORD_AUDIO permission the video is recorded with audio turned off.
        val audio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        safely {
            // Every record event reaches this listener; only Finalize, which ends the recording,
            // is acted on.
            recording = controller.startRecording(options, AudioConfig.create(audio), mainExecutor) { event ->
                if (event is VideoRecordEvent.Finalize) finishRecording(event, file)
            }
            shutterButton.text = "Stop"
            // Flash "On" lights the torch while recording.
            if (flashMode == ImageCapture.FLASH_MODE_ON) controller.enableTorch(true)
        }
    }

    private fun finishRecording(event: VideoRecordEvent.Finalize, file: File) {
        // Cleared first so that mode changes, flips and the next shutter press work again.
        recording = null
        shutterButton.text = "Record"
        controller.enableTorch(false)
        // A reel that reaches its length ends with this error, and its file is complete.
        if (!event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED) {
            // Example: 15_000_000_000 recorded nanoseconds give 15000 ms.
            onVideoRecorded?.invoke(file, event.recordingStats.recordedDurationNanos / 1_000_000)
        } else {
            fail("Recording failed (error ${event.error})", event.cause)
        }
    }

    private fun pickFromGallery() {
        // Only works when the view's context is an ActivityResultRegistryOwner, such as a
        // ComponentActivity.
        val registry = (context as? ActivityResultRegistryOwner)?.activityResultRegistry
            ?: return fail("The gallery needs an activity", null)
        galleryLauncher?.unregister()
        // A null uri, from leaving the picker without a choice, does nothing at all.
        galleryLauncher = registry.register("raltania_camera_gallery", PickVisualMedia()) { uri ->
            if (uri != null) handPicked(uri)
        }
        galleryLauncher?.launch(PickVisualMediaRequest(PickVisualMedia.ImageAndVideo))
    }

    /** Copies the picked item into the cache and hands it on like a capture. */
    private fun handPicked(uri: Uri) = Thread {
        // Off the main thread: a picked video can be large.
        try {
            // A uri without a type is handled as a JPEG photo.
            val type = context.contentResolver.getType(uri) ?: "image/jpeg"
            val video = type.startsWith("video/")
            // Example: video/mp4 gives mp4; a type MimeTypeMap does not know falls back to mp4 or
            // jpg.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: if (video) "mp4" else "jpg"
            val file = File(context.cacheDir, "raltania_pick_${System.currentTimeMillis()}.$ext")
            // A null stream throws here and ends in the catch below, which reports through fail.
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            val durationMs = if (!video) 0L else MediaMetadataRetriever().run {
                setDataSource(file.path)
                // The metadata is a millisecond count as text; missing or non-numeric values give
                // 0.
                val ms = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                release()
                ms
            }
            // The callbacks are posted back to the main thread, matching captures.
            mainExecutor.execute {
                if (video) onVideoRecorded?.invoke(file, durationMs) else onPhotoCaptured?.invoke(file)
            }
        } catch (e: Exception) {
            mainExecutor.execute { fail("Could not read the picked file", e) }
        }
    }.start()

    private fun label(m: RaltaniaCameraMode) = when (m) {
        RaltaniaCameraMode.PHOTO -> "Photo"
        RaltaniaCameraMode.VIDEO -> "Video"
        else -> "Reels ${reelLengthMs(m) / 1000}s"
    }

    private fun reelLengthMs(m: RaltaniaCameraMode) = when (m) {
        RaltaniaCameraMode.REELS_15S -> 15_000L
        RaltaniaCameraMode.REELS_30S -> 30_000L
        RaltaniaCameraMode.REELS_60S -> 60_000L
        else -> 0L
    }

    private fun button(text: String, onClick: () -> Unit) = Button(context).apply {
        this.text = text
        isAllCaps = false
        // Both minimums are cleared so the buttons shrink to their text and fit in the rows.
        minWidth = 0
        minimumWidth = 0
        setOnClickListener { onClick() }
    }

    private fun row(vararg views: View) = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        // Width 0 with weight 1 splits the row equally among the visible children; controls hidden
        // by config drop out of the split.
        for (v in views) addView(v, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }

    /**
     * Inline, so the block runs in the caller's frame; any Exception it throws becomes an onError
     * message instead of a crash.
     */
    private inline fun safely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            fail(e.message ?: "Camera error", e)
        }
    }

    private fun fail(message: String, e: Throwable?) {
        Log.e(TAG, message, e)
        onError?.invoke(message)
    }
}
