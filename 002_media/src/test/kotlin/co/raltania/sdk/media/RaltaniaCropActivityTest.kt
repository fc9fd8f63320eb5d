/*
 * Drives the crop screen end to end under Robolectric with native graphics. A seeded noisy PNG is
 * written to the cache, and the activity is built from an intent. Buttons are clicked once the
 * loading spinner hides, and the result code and intent are read back through the cropper's
 * contract. The main looper is idled by hand throughout, because the activity reports back on it.
 * One test covers a plain crop, a rotated crop, a cancel and an intent with no source.
 */
package co.raltania.sdk.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import co.raltania.sdk.media.RaltaniaCropper.Result
import java.io.File
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RaltaniaCropActivityTest {

    private val ctx = RuntimeEnvironment.getApplication()

    /** A 200 x 100 noisy PNG: reddish left half, bluish right half. */
    private fun source(): Uri {
        // A fixed seed keeps the noise, and so the compressed sizes the test relies on, the same
        // on every run.
        val random = Random(7)
        val image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 100) {
            val g = random.nextInt(256)
            // Red is above blue on the left half and below it on the right, whatever the green
            // noise, so redAt can still tell the halves apart after JPEG loss.
            image.setPixel(x, y, if (x < 100) Color.rgb(255, g, 0) else Color.rgb(0, g, 255))
        }
        val file = File(ctx.cacheDir, "source.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // This checks the condition before idling, so a condition that already holds returns at
        // once. The 20 s limit is twice that of the shared helper.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Opens the crop screen, presses [buttons] once the image shows, and returns its result. */
    private fun crop(intent: Intent, vararg buttons: Int): Pair<Activity, Result> {
        val controller = Robolectric.buildActivity(RaltaniaCropActivity::class.java, intent).setup()
        val activity = controller.get()
        val spinner = activity.findViewById<View>(R.id.pbRaltaniaCropLoading)
        // Either the spinner hides once the image has loaded, or the activity finishes on its own,
        // as it does with no source. Clicking before this would press buttons on an image that is
        // not shown yet.
        waitFor { activity.isFinishing || spinner.visibility == View.GONE }
        buttons.forEach { activity.findViewById<View>(it).performClick() }
        waitFor { activity.isFinishing }
        // The shadow is taken before destroy, so the result code and intent the activity set can
        // still be read afterwards.
        val shadow = shadowOf(activity)
        controller.destroy()
        // parseResult turns the code and intent into a Result the same way a caller's launcher
        // would receive it.
        return activity to RaltaniaCropper.CropContract().parseResult(shadow.resultCode, shadow.resultIntent)
    }

    private fun redAt(result: Result.Success, x: Int, y: Int): Boolean {
        // The result URI is a file URI, so its path is read directly and the saved image is
        // decoded back.
        val bytes = File(result.uri.path!!).readBytes()
        val pixel = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(x, y)
        return Color.red(pixel) > Color.blue(pixel)
    }

    @Test
    fun cropsRotatesCompressesCancelsAndRefusesNoSource() {
        // At quality 100 the 100 x 50 crop takes about 8.7 KB, so 4000 bytes needs a lower quality.
        val builder = RaltaniaCropper.with(ctx).setSourceUri(source())
            .setCropShape(RaltaniaCropShape.RECTANGLE).setAspectRatio(2, 1)
            .setMaxOutputSize(100, 100).setCompressionFormat(RaltaniaCompressFormat.JPEG)
            .setCompressionQuality(100).setMaxFileSizeBytes(4000).setToolbarTitle("Edit")

        // The expected output is 100 x 50: the 2:1 window on the 200 x 100 source is halved to fit
        // the 100-pixel width limit.
        val (activity, plain) = crop(builder.buildIntent(), R.id.btnRaltaniaCropApply)
        assertEquals("Edit", activity.findViewById<TextView>(R.id.tvRaltaniaCropTitle).text.toString())
        plain as Result.Success
        assertEquals(listOf(100, 50), listOf(plain.width, plain.height))
        assertEquals(RaltaniaCompressFormat.JPEG, plain.format)
        // The reported size must equal the bytes actually on disk.
        assertEquals(File(plain.uri.path!!).length(), plain.fileSizeBytes)
        assertTrue(plain.fileSizeBytes <= 4000)
        assertTrue(redAt(plain, 5, 25) && !redAt(plain, 95, 25))

        // Turned, the image stands 100 x 200; the 2:1 window holds its middle, the red left on top.
        val intent = RaltaniaCropper.CropContract().createIntent(ctx, builder.buildOptions())
        // The same options go in through the contract's createIntent instead of buildIntent, so
        // both routes must open the same screen.
        val turned = crop(intent, R.id.ivRaltaniaCropRotate, R.id.btnRaltaniaCropApply).second as Result.Success
        assertEquals(listOf(100, 50), listOf(turned.width, turned.height))
        // Column 50 is the middle of the 100-wide output, and rows 3 and 46 lie near its top and
        // bottom edges.
        assertTrue(redAt(turned, 50, 3) && !redAt(turned, 50, 46))

        // Close yields Cancelled, not a failure.
        assertEquals(Result.Cancelled, crop(builder.buildIntent(), R.id.ivRaltaniaCropClose).second)

        // A builder with no source URI: no buttons are pressed, and crop only waits for the
        // activity to finish by itself.
        val (empty, none) = crop(RaltaniaCropper.with(ctx).buildIntent())
        // No result intent is set, and the contract still reads that as Cancelled.
        assertEquals(null, shadowOf(empty).resultIntent)
        assertEquals(Result.Cancelled, none)
    }
}
