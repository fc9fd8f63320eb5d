package co.raltania.sdk.media

/**
 * Supported crop target shapes
 */
enum class RaltaniaCropShape {
    /**
     * RaltaniaCropOptions uses CIRCLE when no shape is given.
     */
    CIRCLE,    // Circular crop (e.g. profile picture)
    SQUARE,    // 1:1 Square crop
    RECTANGLE, // Rectangular crop (e.g. cover/banner wide format)
    FREE       // Freeform aspect ratio
}
