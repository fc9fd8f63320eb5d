/*
 * Immutable snapshot of one media item's playback progress, built by the analytics tracker for its
 * listeners.
 */
package co.raltania.sdk.media.analytics

data class PlaybackMetrics(
    val mediaId: String,
    val totalDurationMs: Long,
    val watchTimeMs: Long,
    val watchTimeSec: Float,
    val completionRate: Int, // 0 - 100
    val isCompleted: Boolean,
    val isViewRegistered: Boolean,
    val loopCount: Int,
    val stallCount: Int
)
