/*
 * Adapts the grid's index-based span callback to one keyed by entry. The grid passes an index, and
 * the wrapped span function receives the entry at that index in items instead.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean

class AlbumGridItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<BaseBean>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must lie within items, so the grid's item count has to equal items.size.
        return span(scope, items[index])
    }
}
