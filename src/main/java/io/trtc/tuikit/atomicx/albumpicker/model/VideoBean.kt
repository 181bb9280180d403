/*
 * A video bean: BaseBean plus owner package and duration.
 */
package io.trtc.tuikit.atomicx.albumpicker.model

class VideoBean : BaseBean() {
    var ownPackageName: String? = null

    /** Length in milliseconds. */
    var duration: Int = 0
}
