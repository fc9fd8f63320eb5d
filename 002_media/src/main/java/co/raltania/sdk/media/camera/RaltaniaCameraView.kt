package co.raltania.sdk.media.camera

import android.content.Context
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import java.io.File

class RaltaniaCameraView(context: Context) : FrameLayout(context) {

    var config: RaltaniaCameraConfig = RaltaniaCameraConfig()
    var onCloseClicked: (() -> Unit)? = null
    var onPhotoCaptured: ((File) -> Unit)? = null
    var onVideoRecorded: ((File, Long) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    fun bindToLifecycle(owner: LifecycleOwner) {
        throw NotImplementedError("Camera: RaltaniaCameraView, RaltaniaCameraMode, RaltaniaCameraResult")
    }
}
