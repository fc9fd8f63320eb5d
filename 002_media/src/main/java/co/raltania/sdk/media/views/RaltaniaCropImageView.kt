package co.raltania.sdk.media.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import co.raltania.sdk.media.RaltaniaCropShape
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * RaltaniaCropImageView
 *
 * Shows the bitmap turned by the current rotation and scaled so that it covers the crop rect,
 * centred on it. One finger pans and two fingers zoom (up to [MAX_ZOOM] times the covering
 * scale); neither can uncover any part of the crop rect.
 */
class RaltaniaCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    companion object {
        private const val TAG = "RaltaniaCropImageView"
        private const val MAX_ZOOM = 8f
    }

    private var bitmap: Bitmap? = null
    private var cropRect: RectF = RectF()
    private var rotationDegrees = 0
    private var currentScale = 1f
    private val displayMatrix = Matrix()
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val cover = coverScale() ?: return false
            val target = (currentScale * detector.scaleFactor).coerceIn(cover, cover * MAX_ZOOM)
            val factor = target / currentScale
            displayMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            currentScale = target
            keepCropRectCovered()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    /** Shows a new bitmap unrotated and fitted to the crop rect. */
    override fun setImageBitmap(bm: Bitmap?) {
        bitmap = bm
        super.setImageBitmap(bm)
        rotationDegrees = 0
        fitToCropRect()
    }

    /**
     * Keeps [rect] itself (the overlay's window) so that later gestures follow a window the
     * overlay moves, and fits the image to it.
     */
    fun setCropRect(rect: RectF) {
        cropRect = rect
        fitToCropRect()
    }

    /** Turns the image a quarter clockwise and fits it to the crop rect again. */
    fun rotate90Degrees() {
        rotationDegrees = (rotationDegrees + 90) % 360
        fitToCropRect()
    }

    /** Drops rotation, zoom and pan: the image is fitted to the crop rect as when first shown. */
    fun resetImageTransform() {
        rotationDegrees = 0
        fitToCropRect()
    }

    /**
     * Returns the part of the bitmap under [rect] (view coordinates) at the bitmap's own
     * resolution, rotated as shown; for CIRCLE everything outside the inscribed circle is
     * transparent. Returns null without an image or with an empty rect. The returned bitmap is
     * always a new one, which the caller may recycle.
     */
    fun cropCurrentBitmap(rect: RectF, shape: RaltaniaCropShape): Bitmap? {
        val source = bitmap ?: return null
        val inverse = Matrix()
        if (rect.isEmpty || !displayMatrix.invert(inverse)) return null
        val area = RectF(rect)
        inverse.mapRect(area)
        val left = area.left.roundToInt().coerceIn(0, source.width - 1)
        val top = area.top.roundToInt().coerceIn(0, source.height - 1)
        val right = area.right.roundToInt().coerceIn(left + 1, source.width)
        val bottom = area.bottom.roundToInt().coerceIn(top + 1, source.height)

        val turn = Matrix().apply { setRotate(rotationDegrees.toFloat()) }
        var cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top, turn, true)
        // createBitmap hands back the source itself for a whole, unturned, immutable bitmap.
        if (cropped === source) cropped = source.copy(Bitmap.Config.ARGB_8888, false)
        Log.d(TAG, "Cropped ${cropped.width}x${cropped.height} at $rotationDegrees degrees, shape $shape")
        if (shape != RaltaniaCropShape.CIRCLE) return cropped

        val round = Bitmap.createBitmap(cropped.width, cropped.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(round).drawOval(RectF(0f, 0f, cropped.width.toFloat(), cropped.height.toFloat()), paint)
        cropped.recycle()
        return round
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitToCropRect()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Pan on with the finger that stays down.
                val stays = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(stays)
                lastY = event.getY(stays)
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                displayMatrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                keepCropRectCovered()
            }
        }
        return true
    }

    /** The area the image is fitted to: the crop rect, or the whole view while it is empty. */
    private fun frame(): RectF = if (cropRect.isEmpty) RectF(0f, 0f, width.toFloat(), height.toFloat()) else cropRect

    /** The smallest scale at which the turned image covers the frame; null without an image or frame. */
    private fun coverScale(): Float? {
        val source = bitmap ?: return null
        val frame = frame()
        if (frame.isEmpty) return null
        val turned = rotationDegrees % 180 != 0
        val shownWidth = if (turned) source.height else source.width
        val shownHeight = if (turned) source.width else source.height
        return max(frame.width() / shownWidth, frame.height() / shownHeight)
    }

    private fun fitToCropRect() {
        val source = bitmap ?: return
        val cover = coverScale() ?: return
        val frame = frame()
        displayMatrix.setTranslate(-source.width / 2f, -source.height / 2f)
        displayMatrix.postRotate(rotationDegrees.toFloat())
        displayMatrix.postScale(cover, cover)
        displayMatrix.postTranslate(frame.centerX(), frame.centerY())
        currentScale = cover
        imageMatrix = displayMatrix
    }

    /** Scales up and shifts the image as little as needed so that it covers the frame again. */
    private fun keepCropRectCovered() {
        val source = bitmap ?: return
        val cover = coverScale() ?: return
        val frame = frame()
        if (currentScale < cover) {
            val factor = cover / currentScale
            displayMatrix.postScale(factor, factor, frame.centerX(), frame.centerY())
            currentScale = cover
        }
        val shown = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        displayMatrix.mapRect(shown)
        val dx = when {
            shown.left > frame.left -> frame.left - shown.left
            shown.right < frame.right -> frame.right - shown.right
            else -> 0f
        }
        val dy = when {
            shown.top > frame.top -> frame.top - shown.top
            shown.bottom < frame.bottom -> frame.bottom - shown.bottom
            else -> 0f
        }
        displayMatrix.postTranslate(dx, dy)
        imageMatrix = displayMatrix
    }
}
