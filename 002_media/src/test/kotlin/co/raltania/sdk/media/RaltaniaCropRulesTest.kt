/*
 * Checks the image rules behind cropping without the activity: sampled decoding, scaling to the
 * output limit, meeting a file size limit and circle masking in the crop view. Every image is
 * seeded noise, which compresses poorly and so makes the size limits bite. save wraps
 * compressAndSave with quality 100 and a square output limit, and fails the test at once if it
 * returns null.
 */
package co.raltania.sdk.media

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import co.raltania.sdk.media.engine.RaltaniaImageCompressor
import co.raltania.sdk.media.views.RaltaniaCropImageView
import java.io.File
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RaltaniaCropRulesTest {

    private val ctx = RuntimeEnvironment.getApplication()

    private fun noise(width: Int, height: Int): Bitmap {
        val random = Random(3)
        val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // OR-ing in 0xFF shl 24 sets full alpha, so each pixel is an opaque random colour.
        for (x in 0 until width) for (y in 0 until height) image.setPixel(x, y, random.nextInt() or (0xFF shl 24))
        return image
    }

    /**
     * maxBytes defaults to 0 when a test sets no size limit, and max is used for both width and
     * height.
     */
    private fun save(image: Bitmap, format: RaltaniaCompressFormat, maxBytes: Long = 0, max: Int = 1080) =
        RaltaniaImageCompressor.compressAndSave(
            ctx, image,
            RaltaniaCropOptions(compressFormat = format, compressQuality = 100, maxFileSizeBytes = maxBytes,
                maxOutputWidth = max, maxOutputHeight = max)
        )!!

    @Test
    fun decodesWithTheLargestPowerOfTwoSampleThatKeepsTheRequestedSize() {
        val file = File(ctx.cacheDir, "big.png")
        file.outputStream().use { noise(800, 400).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The image is 800 x 400 and the request is 300 x 100. A sample of 2 gives 400 x 200,
        // which still covers the request. A sample of 4 would give 200 x 100, below the 300 width,
        // so 2 is expected.
        val decoded = RaltaniaImageCompressor.decodeSampledBitmapFromUri(ctx, Uri.fromFile(file), 300, 100)!!
        assertEquals(listOf(400, 200), listOf(decoded.width, decoded.height))
        // A missing file yields null rather than an exception.
        assertNull(RaltaniaImageCompressor.decodeSampledBitmapFromUri(ctx, Uri.fromFile(File(ctx.cacheDir, "none")), 1, 1))
    }

    @Test
    fun scalesDownToTheMaxOutputButNeverUp() {
        // 400 x 200 scaled into a 100 square keeps its 2:1 shape at 100 x 50. The 40 x 20 image
        // below already fits and keeps its size.
        val down = save(noise(400, 200), RaltaniaCompressFormat.WEBP, max = 100)
        assertEquals(listOf(100, 50), listOf(down.width, down.height))
        val small = save(noise(40, 20), RaltaniaCompressFormat.WEBP, max = 100)
        assertEquals(listOf(40, 20), listOf(small.width, small.height))
        assertTrue(File(small.uri.path!!).name.endsWith(".webp"))
    }

    @Test
    fun meetsMaxFileSizeByLoweringQualityOrScalingPng() {
        val image = noise(200, 200)
        // full is the size at quality 100 with no limit. A third of it must then be met with the
        // width still at 200, so by lower quality alone.
        val full = save(image, RaltaniaCompressFormat.JPEG).fileSizeBytes
        val jpeg = save(image, RaltaniaCompressFormat.JPEG, full / 3)
        assertTrue(jpeg.fileSizeBytes <= full / 3 && jpeg.width == 200)
        // PNG is lossless, so the test expects the 40,000-byte limit to be met with a width below
        // 200.
        val png = save(image, RaltaniaCompressFormat.PNG, 40_000)
        assertTrue(png.fileSizeBytes <= 40_000 && png.width < 200)
        assertEquals(File(png.uri.path!!).length(), png.fileSizeBytes)
    }

    @Test
    fun circleCropIsTransparentOutsideTheCircleAndNewEvenWhenWhole() {
        val view = RaltaniaCropImageView(ctx)
        val rect = RectF(0f, 0f, 100f, 100f)
        // Before layout and with no bitmap set, the view has nothing to crop and returns null.
        assertNull(view.cropCurrentBitmap(rect, RaltaniaCropShape.CIRCLE))
        view.layout(0, 0, 100, 100)
        // Immutable, as decoded images are.
        val red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Passing false to copy makes the copy immutable.
        val image = red.copy(Bitmap.Config.ARGB_8888, false)
        view.setImageBitmap(image)
        view.setCropRect(rect)
        val circle = view.cropCurrentBitmap(rect, RaltaniaCropShape.CIRCLE)!!
        // Pixel (2, 2) lies outside the inscribed circle and must be fully transparent, while the
        // centre keeps the source red.
        assertEquals(listOf(0, Color.RED), listOf(Color.alpha(circle.getPixel(2, 2)), circle.getPixel(50, 50)))
        // The activity recycles the crop, so it must never be the shown bitmap itself.
        assertTrue(view.cropCurrentBitmap(rect, RaltaniaCropShape.SQUARE) !== image)
    }
}
