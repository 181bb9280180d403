/*
 * Supplies the item content for a lazy list of bucket entries. The list passes an index, and the
 * bucket at that index is drawn with BucketItem using the shared click handler.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.trtc.tuikit.atomicx.albumpicker.model.BucketBean

class BucketListItemContent(
    private val items: List<BucketBean>,
    private val onItemClick: (BucketBean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        BucketItem(items[index], onItemClick)
    }
}
