package co.raltania.sdk.media.camera

import java.io.File

/**
 * What the camera screen hands back: a photo, a video with its length, or nothing.
 */
sealed class RaltaniaCameraResult {
    data class Photo(val file: File) : RaltaniaCameraResult()
    data class Video(val file: File, val durationMs: Long) : RaltaniaCameraResult()
    object Cancelled : RaltaniaCameraResult()
}
