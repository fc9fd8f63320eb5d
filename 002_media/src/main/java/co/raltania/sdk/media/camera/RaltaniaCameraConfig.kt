package co.raltania.sdk.media.camera

import java.io.Serializable

/**
 * Configuration for the Raltania Camera — select which UI elements are visible,
 * set the default mode, and configure camera behavior.
 *
 * Use the [Builder] for a fluent API:
 * ```kotlin
 * val config = RaltaniaCameraConfig.Builder()
 *     .showFlash(false)
 *     .defaultMode(RaltaniaCameraMode.VIDEO)
 *     .modes(RaltaniaCameraMode.PHOTO, RaltaniaCameraMode.VIDEO)
 *     .build()
 * ```
 */
data class RaltaniaCameraConfig(
    /** Show the close button. Default: true */
    val showCloseButton: Boolean = true,
    /** Show the flash toggle button. Default: true */
    val showFlashButton: Boolean = true,
    /** Show the grid toggle button. Default: true */
    val showGridButton: Boolean = true,
    /** Show the timer toggle button. Default: true */
    val showTimerButton: Boolean = true,
    /** Show the HDR toggle button. Default: true */
    val showHdrButton: Boolean = true,
    /** Show the zoom controls. Default: true */
    val showZoomControls: Boolean = true,
    /** Show the gallery button. Default: true */
    val showGalleryButton: Boolean = true,
    /** Show the camera flip button. Default: true */
    val showFlipButton: Boolean = true,
    /** Show the shutter button. Default: true */
    val showShutterButton: Boolean = true,
    /** Show the bottom bar. Default: true */
    val showBottomBar: Boolean = true,
    /** Show the mode selector (Photo/Video/Reels). Default: true */
    val showModeSelector: Boolean = true,
    /** Enable tap-to-focus. Default: true */
    val enableTapToFocus: Boolean = true,
    /** Enable pinch-to-zoom. Default: true */
    val enablePinchToZoom: Boolean = true,
    /** Default camera mode on open. Default: PHOTO */
    val defaultMode: RaltaniaCameraMode = RaltaniaCameraMode.PHOTO,
    /** Which modes are available in the selector. Default: all modes */
    val allowedModes: List<RaltaniaCameraMode> = listOf(
        RaltaniaCameraMode.PHOTO,
        RaltaniaCameraMode.VIDEO,
        RaltaniaCameraMode.REELS_15S,
        RaltaniaCameraMode.REELS_30S,
        RaltaniaCameraMode.REELS_60S,
    ),
    /** Open front camera by default. Default: false (back camera) */
    val isFrontCameraDefault: Boolean = false,
    /** Mirror the preview when using the front camera. Default: true */
    val mirrorFrontCamera: Boolean = true,
    /** Reels recording duration in milliseconds. Default: 15000L */
    val reelsDurationMs: Long = 15_000L,
) : Serializable {

    /**
     * Builder defaults repeat the constructor defaults, so a changed default has to be edited in
     * both places. The builder has no setters for showShutterButton or showBottomBar, so build()
     * leaves both at their constructor default of true.
     */
    class Builder {
        private var showCloseButton = true
        private var showFlashButton = true
        private var showGridButton = true
        private var showTimerButton = true
        private var showHdrButton = true

        private var showZoomControls = true
        private var showGalleryButton = true
        private var showFlipButton = true
        private var showModeSelector = true
        private var enableTapToFocus = true
        private var enablePinchToZoom = true
        /**
         * defaultMode is not checked against allowedModes, so a config can open in a mode that the
         * selector does not list.
         */
        private var defaultMode = RaltaniaCameraMode.PHOTO
        private var allowedModes = listOf(
            RaltaniaCameraMode.PHOTO, RaltaniaCameraMode.VIDEO,
            RaltaniaCameraMode.REELS_15S, RaltaniaCameraMode.REELS_30S, RaltaniaCameraMode.REELS_60S,
        )
        private var isFrontCameraDefault = false
        private var mirrorFrontCamera = true
        private var reelsDurationMs = 15_000L

        fun showClose(show: Boolean) = apply { showCloseButton = show }
        fun showFlash(show: Boolean) = apply { showFlashButton = show }
        fun showGrid(show: Boolean) = apply { showGridButton = show }
        fun showTimer(show: Boolean) = apply { showTimerButton = show }
        fun showHdr(show: Boolean) = apply { showHdrButton = show }

        fun showZoom(show: Boolean) = apply { showZoomControls = show }
        fun showGallery(show: Boolean) = apply { showGalleryButton = show }
        fun showFlip(show: Boolean) = apply { showFlipButton = show }
        fun showModes(show: Boolean) = apply { showModeSelector = show }
        fun enableTapToFocus(enable: Boolean) = apply { enableTapToFocus = enable }
        fun enablePinchToZoom(enable: Boolean) = apply { enablePinchToZoom = enable }
        fun defaultMode(mode: RaltaniaCameraMode) = apply { defaultMode = mode }
        /**
         * toList() copies the vararg array, so the caller changing that array later does not
         * affect the config. Passing no modes gives an empty list.
         */
        fun modes(vararg modes: RaltaniaCameraMode) = apply { allowedModes = modes.toList() }
        /**
         * This overload keeps the caller's list as given, so if it is a MutableList that is
         * changed later, the built config sees the change.
         */
        fun modes(modes: List<RaltaniaCameraMode>) = apply { allowedModes = modes }
        fun defaultToFrontCamera(front: Boolean) = apply { isFrontCameraDefault = front }
        fun mirrorFrontCamera(mirror: Boolean) = apply { mirrorFrontCamera = mirror }
        /**
         * Any Long is accepted here, including zero or negative values.
         */
        fun reelsDurationMs(durationMs: Long) = apply { reelsDurationMs = durationMs }

        /**
         * build() does no validation. Each call creates a new config, and the builder keeps its
         * values, so it can build again.
         */
        fun build() = RaltaniaCameraConfig(
            showCloseButton = showCloseButton,
            showFlashButton = showFlashButton,
            showGridButton = showGridButton,
            showTimerButton = showTimerButton,
            showHdrButton = showHdrButton,
            showZoomControls = showZoomControls,
            showGalleryButton = showGalleryButton,
            showFlipButton = showFlipButton,
            showModeSelector = showModeSelector,
            enableTapToFocus = enableTapToFocus,
            enablePinchToZoom = enablePinchToZoom,
            defaultMode = defaultMode,
            allowedModes = allowedModes,
            isFrontCameraDefault = isFrontCameraDefault,
            mirrorFrontCamera = mirrorFrontCamera,
            reelsDurationMs = reelsDurationMs,
        )
    }
}
