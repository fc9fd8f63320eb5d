/*
 * Steps a playback tracker through prepare, play, pause, stalls and position updates while
 * advancing the paused main looper, then reads its metrics. The tracker's clock moves only as the
 * looper is idled, so elapsed times are exact.
 */
package co.raltania.sdk.media.analytics

import android.os.Looper.getMainLooper
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Instrumented so that its System.currentTimeMillis follows the paused looper's clock
@Config(instrumentedPackages = ["co.raltania.sdk.media.analytics"])
class RaltaniaPlaybackAnalyticsTest {
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun countsWatchTimeViewCompletionAndStalls() {
        var last: PlaybackMetrics? = null
        // The callback keeps the latest metrics it pushed.
        val tracker = RaltaniaPlaybackAnalytics("m") { last = it }
        tracker.onPrepared(10_000)
        tracker.onPlayStarted(0)
        idle(1500)
        // At 1.5 s of play no view is registered yet. By 2.5 s one is.
        assertFalse(last!!.isViewRegistered)
        idle(1000)
        assertTrue(last!!.isViewRegistered)
        tracker.onPlayPaused(2500)
        // Time spent paused is not counted, so watch time stays at 2500.
        idle(5000)
        tracker.onStall()
        tracker.onStall()
        tracker.onPositionUpdate(9400)
        with(tracker.getMetrics()) {
            assertEquals(2500, watchTimeMs)
            // 9400 of 10,000 ms is 94 percent and not yet complete. 9500 counts as complete.
            assertEquals(94, completionRate)
            assertFalse(isCompleted)
            assertEquals(2, stallCount)
        }
        tracker.onPositionUpdate(9500)
        assertTrue(tracker.getMetrics().isCompleted)

        val looped = RaltaniaPlaybackAnalytics("n")
        looped.onPrepared(10_000)
        // Completing straight after prepare, with no play, counts one loop and marks completion.
        looped.onVideoCompleted()
        assertTrue(looped.getMetrics().isCompleted)
        assertEquals(1, looped.getMetrics().loopCount)
    }
}
