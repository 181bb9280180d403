/*
 * Supplies the item content for a lazy grid of album entries. The grid passes an index, and the
 * entry at that index is drawn with AlbumItem using the shared click handler.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean

class AlbumGridItemContent(
    private val items: List<BaseBean>,
    private val onItemClick: (BaseBean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        AlbumItem(items[index], onItemClick)
    }
}
