/*
 * onCreate reads the crop options from the launching intent and styles the window. It then wires
 * the views, the listeners and the image load, in that order. A single background thread first
 * decodes the source image and later runs the crop-and-compress task. Every view update those
 * tasks make is posted back to the UI thread. Closing returns RESULT_CANCELED. A successful save
 * returns RESULT_OK with the output's URI, size, dimensions and format as extras.
 */
package co.raltania.sdk.media

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import co.raltania.sdk.media.engine.RaltaniaImageCompressor
import co.raltania.sdk.media.views.RaltaniaCropImageView
import co.raltania.sdk.media.views.RaltaniaCropOverlayView

import java.util.concurrent.Executors

/**
 * RaltaniaCropActivity
 *
 * Full-screen image cropping screen: loads the source image, lets the user crop
 * and rotate it, then compresses and saves the result on a background thread.
 */
class RaltaniaCropActivity : AppCompatActivity() {

    /**
     * EXTRA_OPTIONS is read from the launching intent. The output keys below are filled from the
     * compression result in executeCropAndSave.
     */
    companion object {
        const val EXTRA_OPTIONS = "crop_options"
        const val EXTRA_RESULT_URI = "cropped_uri"
        const val EXTRA_OUTPUT_WIDTH = "output_width"
        const val EXTRA_OUTPUT_HEIGHT = "output_height"
        const val EXTRA_FILE_SIZE = "file_size_bytes"
        const val EXTRA_FORMAT = "format"
        const val EXTRA_ERROR_MESSAGE = "error_message"
    }

    private lateinit var cropImageView: RaltaniaCropImageView
    private lateinit var cropOverlayView: RaltaniaCropOverlayView
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var btnApply: View
    private lateinit var btnReset: View

    private var options: RaltaniaCropOptions = RaltaniaCropOptions()
    /**
     * A single-thread executor runs tasks in submission order. So a crop-and-save task never
     * overlaps the decode and never runs before it.
     */
    private val backgroundExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge configuration :
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Dark theme colors for the system bars:
        window.statusBarColor = Color.parseColor("#0A0314")
        window.navigationBarColor = Color.parseColor("#160826")

        setContentView(R.layout.activity_raltania_crop)

        // Pad the root layout by the system bar insets:
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootRaltaniaCrop)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The window draws its own bar backgrounds, so padding the root by the bar insets
            // keeps the toolbar and buttons from sitting under the bars. Returning the insets lets
            // child views see them too.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // A missing extra, or one of another type, falls back to default options, so options is
        // never null. A null sourceUri is handled in loadImage.
        options = intent.getSerializableExtra(EXTRA_OPTIONS) as? RaltaniaCropOptions ?: RaltaniaCropOptions()

        // initViews must run first because it assigns the lateinit views that setupListeners and
        // loadImage use.
        initViews()
        setupListeners()
        loadImage()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvRaltaniaCropTitle).text = options.toolbarTitle

        cropImageView = findViewById(R.id.raltaniaCropImageView)
        cropOverlayView = findViewById(R.id.raltaniaCropOverlayView)
        loadingSpinner = findViewById(R.id.pbRaltaniaCropLoading)
        btnApply = findViewById(R.id.btnRaltaniaCropApply)
        btnReset = findViewById(R.id.btnRaltaniaCropReset)

        // Shape and aspect ratio reach the overlay before layout, so its cropRect follows them
        // once it is measured.
        cropOverlayView.setCropShape(options.cropShape)
        cropOverlayView.setAspectRatioX(options.aspectRatioX)
        cropOverlayView.setAspectRatioY(options.aspectRatioY)

        // Apply the primary color to the overlay and spinner:
        try {
            // Both tint updates sit inside the try, so a malformed hex string skips both together.
            val primaryColor = Color.parseColor(options.primaryColorHex)
            cropOverlayView.setPrimaryColor(primaryColor)
            loadingSpinner.indeterminateTintList = ColorStateList.valueOf(primaryColor)
        } catch (e: Exception) {
            // Invalid color: keep the default styling.
        }

        // Bind the crop rect once the overlay has been laid out:
        cropOverlayView.post {
            // This hands the rect to the image view even before any bitmap exists. The decode
            // callback in loadImage sets it again after the image arrives.
            cropImageView.setCropRect(cropOverlayView.cropRect)
        }
    }

    private fun setupListeners() {
        findViewById<ImageView>(R.id.ivRaltaniaCropClose).setOnClickListener {
            // No data intent is attached, so the caller receives only the cancel code.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<ImageView>(R.id.ivRaltaniaCropRotate).setOnClickListener {
            cropImageView.rotate90Degrees()
        }

        btnReset.setOnClickListener {
            cropImageView.resetImageTransform()
        }

        btnApply.setOnClickListener {
            executeCropAndSave()
        }
    }

    private fun loadImage() {
        // The return exits loadImage after finish, so no decode task is queued when there is no
        // source URI.
        val uri = options.sourceUri ?: run {
            Toast.makeText(this, "No image selected", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        loadingSpinner.visibility = View.VISIBLE

        // Decode on the background thread:
        backgroundExecutor.execute {
            // 2048 and 2048 are passed as the requested width and height bounds. A null result
            // takes the error branch below.
            val bitmap = RaltaniaImageCompressor.decodeSampledBitmapFromUri(this, uri, 2048, 2048)
            // The callback switches to the UI thread because views may only be touched there.
            runOnUiThread {
                loadingSpinner.visibility = View.GONE
                if (bitmap != null) {
                    cropImageView.setImageBitmap(bitmap)
                    // Re-apply the crop rect to the newly set image:
                    cropImageView.setCropRect(cropOverlayView.cropRect)
                } else {
                    Toast.makeText(this, "Unable to load image", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun executeCropAndSave() {
        // Both buttons stay disabled while the task is queued or running, which blocks a second
        // apply or a reset. Each failure path re-enables them, and success finishes the screen
        // instead.
        btnApply.isEnabled = false
        btnReset.isEnabled = false
        loadingSpinner.visibility = View.VISIBLE

        backgroundExecutor.execute {
            try {
                // Step 1. Crop the bitmap to the overlay rect:
                val targetRect = cropOverlayView.cropRect
                // The overlay rect and crop shape are handed to the image view, which returns null
                // when it cannot produce a crop.
                val croppedBitmap = cropImageView.cropCurrentBitmap(targetRect, options.cropShape)

                if (croppedBitmap == null) {
                    runOnUiThread {
                        loadingSpinner.visibility = View.GONE
                        btnApply.isEnabled = true
                        btnReset.isEnabled = true
                        Toast.makeText(this, "Cropping failed", Toast.LENGTH_SHORT).show()
                    }
                    // return@execute leaves only this task's lambda. The catch block below is not
                    // reached on this path.
                    return@execute
                }

                // Step 2. Compress and save the bitmap:
                val compressedResult = RaltaniaImageCompressor.compressAndSave(this, croppedBitmap, options)

                // Step 3. Release the cropped bitmap:
                if (!croppedBitmap.isRecycled) {
                    // The bitmap is recycled once compressAndSave has returned. The result block
                    // below reads only the result's fields, never the bitmap's pixels.
                    croppedBitmap.recycle()
                }

                runOnUiThread {
                    loadingSpinner.visibility = View.GONE
                    if (compressedResult != null) {
                        // Step 4. Set ActivityResult and return:
                        val data = Intent().apply {
                            // The URI travels as a String and the format as its enum name, for
                            // example "WEBP". Callers parse the first and can restore the second
                            // with valueOf.
                            putExtra(EXTRA_RESULT_URI, compressedResult.uri.toString())
                            putExtra(EXTRA_OUTPUT_WIDTH, compressedResult.width)
                            putExtra(EXTRA_OUTPUT_HEIGHT, compressedResult.height)
                            putExtra(EXTRA_FILE_SIZE, compressedResult.fileSizeBytes)
                            putExtra(EXTRA_FORMAT, compressedResult.format.name)
                        }
                        // setResult is called before finish so the data is delivered with
                        // RESULT_OK.
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    } else {
                        btnApply.isEnabled = true
                        btnReset.isEnabled = true
                        Toast.makeText(this, "Compression failed", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loadingSpinner.visibility = View.GONE
                    btnApply.isEnabled = true
                    btnReset.isEnabled = true
                    // If the exception has no message, the toast reads "Error: null".
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown stops the executor from accepting new tasks. A task already running is not
        // interrupted.
        backgroundExecutor.shutdown()
    }
}
