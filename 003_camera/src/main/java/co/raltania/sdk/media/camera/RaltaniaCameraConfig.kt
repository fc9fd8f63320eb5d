package co.raltania.sdk.media.camera

import java.io.Serializable

/**
 * Customizes what's shown in the camera UI.
 * Use the Builder to enable/disable individual controls.
 *
 * Examples:
 *
 * ```kotlin
 * // All features enabled (default)
 * val config = RaltaniaCameraConfig.Builder().build()
 *
 * // Minimal UI, no zoom/grid/HDR
 * val config = RaltaniaCameraConfig.Builder()
 *     .showZoom(false)
 *     .showGrid(false)
 *     .showHdr(false)
 *     .defaultMode(RaltaniaCameraMode.PHOTO)
 *     .modes(RaltaniaCameraMode.PHOTO, RaltaniaCameraMode.VIDEO)
 *     .build()
 *
 * // Front-camera default, reels only
 * val config = RaltaniaCameraConfig.Builder()
 *     .showFlip(true)
 *     .showGallery(false)
 *     .defaultToFrontCamera(true)
 *     .modes(RaltaniaCameraMode.REELS_15S, RaltaniaCameraMode.REELS_30S)
 *     .build()
 * ```
 */
data class RaltaniaCameraConfig(
    /** Show/hide close (✕) button */
    val showCloseButton: Boolean = true,

    /** Show/hide flash toggle */
    val showFlashButton: Boolean = true,

    /** Show/hide grid toggle */
    val showGridButton: Boolean = true,

    /** Show/hide timer */
    val showTimerButton: Boolean = true,

    /** Show/hide HDR toggle */
    val showHdrButton: Boolean = true,

    /** Show/hide zoom slider */
    val showZoomControls: Boolean = true,

    /** Show/hide gallery picker button */
    val showGalleryButton: Boolean = true,

    /** Show/hide camera flip button */
    val showFlipButton: Boolean = true,

    /** Show/hide shutter (capture) button */
    val showShutterButton: Boolean = true,

    /** Show/hide bottom control bar */
    val showBottomBar: Boolean = true,

    /** Show/hide PHOTO/VIDEO/REELS mode selector */
    val showModeSelector: Boolean = true,

    /** Enable tap-to-focus by user tap on viewfinder */
    val enableTapToFocus: Boolean = true,

    /** Enable pinch-to-zoom gesture */
    val enablePinchToZoom: Boolean = true,

    /** Default mode when camera opens */
    val defaultMode: RaltaniaCameraMode = RaltaniaCameraMode.PHOTO,

    /** Available modes (subset of RaltaniaCameraMode) */
    val allowedModes: List<RaltaniaCameraMode> = listOf(
        RaltaniaCameraMode.PHOTO,
        RaltaniaCameraMode.VIDEO,
        RaltaniaCameraMode.REELS_15S,
        RaltaniaCameraMode.REELS_30S,
        RaltaniaCameraMode.REELS_60S
    ),

    /** Default to front camera when opening */
    val isFrontCameraDefault: Boolean = false,

    /** Reels duration in milliseconds */
    val reelsDurationMs: Long = 15_000L
) : Serializable {

    /**
     * Builder defaults repeat the constructor defaults, so a default changed in one place has to
     * be changed in the other too. No setter exists for showShutterButton or showBottomBar, so a
     * config from build() always has true for both.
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
        private var defaultMode: RaltaniaCameraMode = RaltaniaCameraMode.PHOTO
        /**
         * Same five modes as the constructor default, in the same order.
         */
        private var allowedModes: List<RaltaniaCameraMode> = listOf(
            RaltaniaCameraMode.PHOTO,
            RaltaniaCameraMode.VIDEO,
            RaltaniaCameraMode.REELS_15S,
            RaltaniaCameraMode.REELS_30S,
            RaltaniaCameraMode.REELS_60S
        )
        private var isFrontCameraDefault = false
        /**
         * 15_000 ms is 15 s. This value is set on its own and is never derived from which REELS_*
         * modes are allowed.
         */
        private var reelsDurationMs = 15_000L

        fun showClose(show: Boolean) = apply { this.showCloseButton = show }
        fun showFlash(show: Boolean) = apply { this.showFlashButton = show }
        fun showGrid(show: Boolean) = apply { this.showGridButton = show }
        fun showTimer(show: Boolean) = apply { this.showTimerButton = show }
        fun showHdr(show: Boolean) = apply { this.showHdrButton = show }
        fun showZoom(show: Boolean) = apply { this.showZoomControls = show }
        fun showGallery(show: Boolean) = apply { this.showGalleryButton = show }
        fun showFlip(show: Boolean) = apply { this.showFlipButton = show }
        fun showModes(show: Boolean) = apply { this.showModeSelector = show }
        fun enableTapToFocus(enable: Boolean) = apply { this.enableTapToFocus = enable }
        fun enablePinchToZoom(enable: Boolean) = apply { this.enablePinchToZoom = enable }
        fun defaultMode(mode: RaltaniaCameraMode) = apply { this.defaultMode = mode }
        /**
         * toList() copies the vararg array, so later changes to that array do not reach the
         * builder.
         */
        fun modes(vararg modes: RaltaniaCameraMode) = apply { this.allowedModes = modes.toList() }
        /**
         * Keeps the caller's list as passed, so a mutable list changed after build() also changes
         * the built config.
         */
        fun modes(modes: List<RaltaniaCameraMode>) = apply { this.allowedModes = modes }
        fun defaultToFrontCamera(front: Boolean) = apply { this.isFrontCameraDefault = front }
        fun reelsDurationMs(durationMs: Long) = apply { this.reelsDurationMs = durationMs }

        /**
         * Nothing here validates the values. defaultMode need not be in allowedModes, and
         * allowedModes may be empty or hold duplicates. reelsDurationMs may also be zero or
         * negative.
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
            reelsDurationMs = reelsDurationMs
        )
    }
}
