package co.raltania.sdk.media.camera

/**
 * Capture modes of the Raltania camera. Ordinals travel in intents, so the order is fixed.
 */
enum class RaltaniaCameraMode {
    PHOTO,
    VIDEO,
    REELS_15S,
    REELS_30S,
    REELS_60S
}
