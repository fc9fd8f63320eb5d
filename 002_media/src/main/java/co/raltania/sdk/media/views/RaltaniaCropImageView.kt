package co.raltania.sdk.media.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import co.raltania.sdk.media.RaltaniaCropShape

class RaltaniaCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    fun setCropRect(rect: RectF) {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }

    fun rotate90Degrees() {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }

    fun resetImageTransform() {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }

    fun cropCurrentBitmap(rect: RectF, shape: RaltaniaCropShape): Bitmap? {
        throw NotImplementedError("Image crop: RaltaniaImageCompressor, RaltaniaCropImageView, RaltaniaCropOverlayView, the crop layout")
    }
}
