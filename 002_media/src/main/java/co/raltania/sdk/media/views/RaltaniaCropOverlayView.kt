package co.raltania.sdk.media.views

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import co.raltania.sdk.media.RaltaniaCropShape

class RaltaniaCropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    val cropRect: RectF = RectF()

    fun setCropShape(shape: RaltaniaCropShape) {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }

    fun setAspectRatioX(x: Int) {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }

    fun setAspectRatioY(y: Int) {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }

    fun setPrimaryColor(color: Int) {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }
}
