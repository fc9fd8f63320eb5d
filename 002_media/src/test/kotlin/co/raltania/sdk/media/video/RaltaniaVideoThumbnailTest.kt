/*
 * Checks RaltaniaVideoThumbnail against Robolectric's shadow media retriever. One URI gets a frame
 * at 2,000,000 µs and a duration of "4200", and the other throws when it is opened. The readable
 * video must give the 8-pixel-wide frame, a saved file that starts with the JPEG start marker FF
 * D8, and 4200 ms. The broken one must give failed Results and a duration of 0 rather than
 * throwing.
 */
package co.raltania.sdk.media.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RaltaniaVideoThumbnailTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun readsFrameThumbnailAndDurationOrFails() = runBlocking {
        val video = Uri.parse("file:///videos/a.mp4")
        val broken = Uri.parse("file:///videos/b.mp4")
        // The shadow keys frames by time in microseconds; the calls below ask for 2000 and must
        // come back with this 8x6 bitmap.
        ShadowMediaMetadataRetriever.addFrame(ctx, video, 2_000_000, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, video), METADATA_KEY_DURATION, "4200")
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(ctx, broken), IllegalArgumentException("unreadable"))

        assertEquals(8, RaltaniaVideoThumbnail.getFrame(ctx, video, 2000).getOrThrow().width)
        val jpeg = RaltaniaVideoThumbnail.saveThumbnail(ctx, video, 2000).getOrThrow().readBytes()
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        assertEquals(4200L, RaltaniaVideoThumbnail.getDurationMs(ctx, video))

        // getFrame and saveThumbnail run here with their default time; the exception registered
        // for this source is expected to make both fail whatever time is used.
        assertTrue(RaltaniaVideoThumbnail.getFrame(ctx, broken).isFailure)
        assertTrue(RaltaniaVideoThumbnail.saveThumbnail(ctx, broken).isFailure)
        assertEquals(0L, RaltaniaVideoThumbnail.getDurationMs(ctx, broken))
    }
}
