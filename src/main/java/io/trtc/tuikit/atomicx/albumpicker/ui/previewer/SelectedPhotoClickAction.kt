/*
 * Binds one entry to a click callback, giving a no-argument function that passes that entry.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.previewer

import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean

class SelectedPhotoClickAction(
    private val onItemClick: (BaseBean) -> Unit,
    private val baseBean: BaseBean,
) : () -> Unit {
    override fun invoke() {
        onItemClick(baseBean)
    }
}
