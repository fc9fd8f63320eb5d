package co.raltania.sdk.media.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import co.raltania.sdk.media.RaltaniaCropShape
import kotlin.math.abs

/**
 * RaltaniaCropOverlayView
 *
 * Draws the crop window over the image: everything outside it dimmed and its border (a circle for
 * CIRCLE) in the primary colour. The window is the largest one of the aspect ratio (1:1 for CIRCLE
 * and SQUARE) that fits the view less a margin, centred. For FREE the user can drag its edges;
 * every other touch passes through to the views below.
 */
class RaltaniaCropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /** The crop window in view coordinates; empty until the view has a size. */
    val cropRect: RectF = RectF()

    private var cropShape = RaltaniaCropShape.CIRCLE
    private var aspectRatioX = 1
    private var aspectRatioY = 1

    private val density = resources.displayMetrics.density
    private val margin = 24 * density
    // How close to an edge a touch must land to grab it, and the smallest window a drag may leave.
    private val edgeGrab = 24 * density
    private val minWindow = 48 * density

    private val dimPaint = Paint().apply { color = Color.argb(170, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.WHITE
    }
    private val dimPath = Path()

    private var dragLeft = false
    private var dragTop = false
    private var dragRight = false
    private var dragBottom = false
    private var lastX = 0f
    private var lastY = 0f

    fun setCropShape(shape: RaltaniaCropShape) {
        cropShape = shape
        resetCropRect()
    }

    fun setAspectRatioX(x: Int) {
        aspectRatioX = x
        resetCropRect()
    }

    fun setAspectRatioY(y: Int) {
        aspectRatioY = y
        resetCropRect()
    }

    fun setPrimaryColor(color: Int) {
        borderPaint.color = color
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetCropRect()
    }

    /** Sets the window to the largest one of the aspect ratio inside the margin, centred. */
    private fun resetCropRect() {
        val maxWidth = width - 2 * margin
        val maxHeight = height - 2 * margin
        if (maxWidth <= 0f || maxHeight <= 0f) {
            cropRect.setEmpty()
            invalidate()
            return
        }
        val ratio = when (cropShape) {
            RaltaniaCropShape.CIRCLE, RaltaniaCropShape.SQUARE -> 1f
            // A ratio side of 0 or less would give an empty window, so it counts as 1.
            else -> aspectRatioX.coerceAtLeast(1).toFloat() / aspectRatioY.coerceAtLeast(1)
        }
        var windowWidth = maxWidth
        var windowHeight = windowWidth / ratio
        if (windowHeight > maxHeight) {
            windowHeight = maxHeight
            windowWidth = windowHeight * ratio
        }
        val cx = width / 2f
        val cy = height / 2f
        cropRect.set(cx - windowWidth / 2, cy - windowHeight / 2, cx + windowWidth / 2, cy + windowHeight / 2)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (cropRect.isEmpty) return
        // Even-odd filling leaves the window itself undimmed.
        dimPath.reset()
        dimPath.fillType = Path.FillType.EVEN_ODD
        dimPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (cropShape == RaltaniaCropShape.CIRCLE) {
            dimPath.addOval(cropRect, Path.Direction.CW)
            canvas.drawPath(dimPath, dimPaint)
            canvas.drawOval(cropRect, borderPaint)
        } else {
            dimPath.addRect(cropRect, Path.Direction.CW)
            canvas.drawPath(dimPath, dimPaint)
            canvas.drawRect(cropRect, borderPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (cropShape != RaltaniaCropShape.FREE || cropRect.isEmpty) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                val acrossX = x > cropRect.left - edgeGrab && x < cropRect.right + edgeGrab
                val acrossY = y > cropRect.top - edgeGrab && y < cropRect.bottom + edgeGrab
                dragLeft = acrossY && abs(x - cropRect.left) < edgeGrab
                dragRight = acrossY && !dragLeft && abs(x - cropRect.right) < edgeGrab
                dragTop = acrossX && abs(y - cropRect.top) < edgeGrab
                dragBottom = acrossX && !dragTop && abs(y - cropRect.bottom) < edgeGrab
                // A touch on no edge belongs to the image below (pan and zoom).
                if (!dragLeft && !dragRight && !dragTop && !dragBottom) return false
                lastX = x
                lastY = y
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                lastX = event.x
                lastY = event.y
                // Edges stay inside the margin and at least minWindow apart.
                if (dragLeft) cropRect.left = (cropRect.left + dx).coerceAtMost(cropRect.right - minWindow).coerceAtLeast(margin)
                if (dragRight) cropRect.right = (cropRect.right + dx).coerceAtLeast(cropRect.left + minWindow).coerceAtMost(width - margin)
                if (dragTop) cropRect.top = (cropRect.top + dy).coerceAtMost(cropRect.bottom - minWindow).coerceAtLeast(margin)
                if (dragBottom) cropRect.bottom = (cropRect.bottom + dy).coerceAtLeast(cropRect.top + minWindow).coerceAtMost(height - margin)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragLeft = false
                dragTop = false
                dragRight = false
                dragBottom = false
                return true
            }
        }
        return true
    }
}
