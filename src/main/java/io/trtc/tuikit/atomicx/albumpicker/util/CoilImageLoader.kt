package io.trtc.tuikit.atomicx.albumpicker.util

import android.content.Context
import android.net.Uri
import coil3.ImageLoader
import coil3.map.Mapper
import coil3.video.VideoFrameDecoder
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean

/** The album picker's one image loader: loads a BaseBean through its finalUri, a video as a frame. */
object CoilImageLoader {
    @Volatile
    private var instance: ImageLoader? = null

    fun getInstance(context: Context): ImageLoader =
        instance ?: synchronized(this) {
            instance ?: ImageLoader.Builder(context.applicationContext)
                .components {
                    add(Mapper<BaseBean, Uri> { bean, _ -> bean.finalUri })
                    add(VideoFrameDecoder.Factory())
                }
                .build()
                .also { instance = it }
        }
}
