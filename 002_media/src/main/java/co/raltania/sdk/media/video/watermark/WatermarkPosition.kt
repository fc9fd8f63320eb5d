package co.raltania.sdk.media.video.watermark

/**
 * Represents the corner/positioning of a video watermark.
 */
enum class WatermarkPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    /**
     * Centres on both axes, and the margin is not applied.
     */
    CENTER
}
