/*
 * Accumulates active watch time and the furthest playback position for one media item and reports
 * them as PlaybackMetrics snapshots. Player callbacks drive it: onPrepared sets the duration,
 * onPlayStarted starts a one-second heartbeat that adds elapsed wall-clock time, and onPlayPaused
 * or release stop that heartbeat. lastTickTime marks the start of the span not yet counted, and
 * zero means there is none. Each snapshot is computed fresh by getMetrics and pushed through the
 * optional callback.
 */
package co.raltania.sdk.media.analytics

import android.os.Handler
import android.os.Looper

/**
 * A lightweight playback analytics tracker for in-app video streams.
 * Tracks active watch time, loop progress, completion rates, and view validity.
 */
class RaltaniaPlaybackAnalytics(
    val mediaId: String,
    private val onMetricsUpdate: ((PlaybackMetrics) -> Unit)? = null
) {
    private var totalDurationMs: Long = 0L
    private var watchTimeMs: Long = 0L
    private var lastTickTime: Long = 0L
    private var isPlaying: Boolean = false
    private var viewRegistered: Boolean = false // Valid view once watched >= 2 seconds
    private var maxPositionMs: Long = 0L
    private var loopCount: Int = 0
    private var stallCount: Int = 0

    /**
     * Heartbeats are queued on the main thread's looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val heartbeatIntervalMs = 1000L // Track every second

    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (isPlaying) {
                val now = System.currentTimeMillis()
                if (lastTickTime > 0) {
                    // Elapsed time is capped at two intervals (2000 ms), so a tick arriving 5000
                    // ms late adds only 2000 ms, and a clock that moved backwards adds 0.
                    val delta = (now - lastTickTime).coerceIn(0, heartbeatIntervalMs * 2)
                    watchTimeMs += delta
                }
                lastTickTime = now
                
                // Determine if it is a registered valid view (accumulated watch time of 2 seconds)
                if (!viewRegistered && watchTimeMs >= 2000L) {
                    viewRegistered = true
                }

                dispatchMetrics()
                // The heartbeat reschedules itself only while playing, so once isPlaying is false
                // the loop ends on its next run.
                handler.postDelayed(this, heartbeatIntervalMs)
            }
        }
    }

    // Call when the media is prepared and its duration is known
    fun onPrepared(durationMs: Long) {
        this.totalDurationMs = durationMs
        dispatchMetrics()
    }

    fun onPlayStarted(currentPositionMs: Long) {
        isPlaying = true
        lastTickTime = System.currentTimeMillis()
        updatePosition(currentPositionMs)
        // Removing any queued heartbeat first keeps a repeated start from running two loops that
        // would count the same time twice.
        handler.removeCallbacks(heartbeatRunnable)
        handler.post(heartbeatRunnable)
    }

    fun onPlayPaused(currentPositionMs: Long) {
        isPlaying = false
        if (lastTickTime > 0) {
            // Counts the partial span since the last heartbeat with the same cap, then zeroes
            // lastTickTime so that span cannot be counted again.
            val delta = (System.currentTimeMillis() - lastTickTime).coerceIn(0, heartbeatIntervalMs * 2)
            watchTimeMs += delta
            lastTickTime = 0L
        }
        updatePosition(currentPositionMs)
        handler.removeCallbacks(heartbeatRunnable)
        dispatchMetrics()
    }

    fun onPositionUpdate(currentPositionMs: Long) {
        updatePosition(currentPositionMs)
    }

    fun onVideoCompleted() {
        // Each completion counts a loop and treats the full duration as reached, which makes
        // isCompleted true.
        loopCount++
        maxPositionMs = totalDurationMs
        dispatchMetrics()
    }

    fun onStall() {
        // This does not dispatch, so the new count shows up in the next snapshot.
        stallCount++
    }

    fun release() {
        isPlaying = false
        handler.removeCallbacks(heartbeatRunnable)
        dispatchMetrics()
    }

    private fun updatePosition(currentPos: Long) {
        // Only forward movement counts, so seeking back never lowers the completion rate.
        if (currentPos > maxPositionMs) {
            maxPositionMs = currentPos
        }
    }

    fun getMetrics(): PlaybackMetrics {
        // Completion is the furthest position as a percentage, so 57000 of 60000 ms gives 95;
        // without a known duration it is 0.
        val compRate = if (totalDurationMs > 0) {
            ((maxPositionMs.toDouble() / totalDurationMs.toDouble()) * 100).toInt().coerceIn(0, 100)
        } else 0

        // A snapshot counts as completed at 95 percent or more, or after any finished loop.
        return PlaybackMetrics(
            mediaId = mediaId,
            totalDurationMs = totalDurationMs,
            watchTimeMs = watchTimeMs,
            watchTimeSec = watchTimeMs / 1000f,
            completionRate = compRate,
            isCompleted = compRate >= 95 || loopCount > 0,
            isViewRegistered = viewRegistered,
            loopCount = loopCount,
            stallCount = stallCount
        )
    }

    private fun dispatchMetrics() {
        // Does nothing when no callback was given.
        onMetricsUpdate?.invoke(getMetrics())
    }
}
