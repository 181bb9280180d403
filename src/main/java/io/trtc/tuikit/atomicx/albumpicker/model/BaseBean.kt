package io.trtc.tuikit.atomicx.albumpicker.model

import android.net.Uri
import java.io.File

/** One photo or video of the device's media, as ImageVideoBeanParser reads it. */
open class BaseBean {
    var id: Int = 0
    var uri: Uri? = null
    var path: String? = null
    var bucketName: String? = null
    var addTime: Long = 0

    /** The content uri, else the file path as a uri; null when the bean has neither. */
    val finalUri: Uri?
        get() = uri ?: path?.let { Uri.fromFile(File(it)) }
}
