package io.trtc.tuikit.atomicx.albumpicker.ui.component.photoview

import android.content.Context
import android.widget.ImageView

/** The previewer's photo page: the whole photo, fitted to the page. */
class PhotoView(context: Context) : ImageView(context) {
    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
