/*
 * Draws watermark badges and end cards with Robolectric's native graphics, so pixel colours and
 * alpha are real. The badge test draws one badge for each position on a 720x720 frame and probes
 * every position's area: only the chosen position may show non-transparent pixels. The end card
 * test reads the background and button pixels and checks that the logo square depends on the app
 * name's initial. Both renderers must return null when their config is disabled, and the badge
 * also when showTitle is false.
 */
package co.raltania.sdk.media.video.watermark

import android.graphics.Color
import co.raltania.sdk.media.video.watermark.WatermarkPosition.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RaltaniaWatermarkRendererTest {

    @Test
    fun badgeSitsAtItsPositionOrIsNotMade() {
        // A point inside the badge for each position on a 720x720 video (margin 32, badge 44 high)
        val probes = mapOf(TOP_LEFT to (40 to 54), TOP_RIGHT to (680 to 54), BOTTOM_LEFT to (40 to 666),
            BOTTOM_RIGHT to (680 to 666), CENTER to (360 to 360))
        // Worked probe: a top badge spans y 32 to 76, so 54 is its middle row; a bottom one spans
        // 720 − 32 − 44 = 644 to 688, with 666 in the middle.
        for (position in probes.keys) {
            val badge = RaltaniaWatermarkRenderer.createWatermarkBitmap(720, 720, RaltaniaWatermarkConfig(position = position))!!
            for ((at, xy) in probes) {
                // Each message names the position drawn and the point probed, so a failure shows
                // which corner is missing or wrongly filled.
                assertEquals("$position at $at", at == position, Color.alpha(badge.getPixel(xy.first, xy.second)) > 0)
            }
        }
        assertNull(RaltaniaWatermarkRenderer.createWatermarkBitmap(720, 720, RaltaniaWatermarkConfig(isEnabled = false)))
        assertNull(RaltaniaWatermarkRenderer.createWatermarkBitmap(720, 720, RaltaniaWatermarkConfig(showTitle = false)))
    }

    @Test
    fun endCardFillsBackgroundAndButton() {
        val card = RaltaniaEndCardConfig()
        val frame = RaltaniaWatermarkRenderer.createEndCardBitmap(720, 1280, card)!!
        // (5,5) must be plain background. The next check probes x 262, which is 12 px inside the
        // button's left edge at 360 − 110 = 250, and y 743, the button's middle at 716 + 27.
        assertEquals(card.backgroundColor, frame.getPixel(5, 5))
        // The button is 220x54 centred at x 360, its top 716 px down
        assertEquals(card.ctaBackgroundColor, frame.getPixel(262, 743))
        // With no logo bitmap, the logo square shows the app name's initial
        fun named(appName: String) = RaltaniaWatermarkRenderer.createEndCardBitmap(720, 1280, card.copy(appName = appName, showAppName = false))!!
        // "Moments" and "Maps" share the initial M, so the cards must match pixel for pixel;
        // "Trips" gives T and must differ.
        assertTrue(named("Moments").sameAs(named("Maps")))
        assertFalse(named("Moments").sameAs(named("Trips")))
        assertNull(RaltaniaWatermarkRenderer.createEndCardBitmap(720, 1280, card.copy(isEnabled = false)))
    }
}
