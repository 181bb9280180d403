/*
 * Draws one thumbnail cell per index for a lazy list in the previewer. The entry at that index is
 * loaded with Coil and made clickable so that onItemClick gets it. The border reads selectedList
 * through Compose State, so a change to the selection recomposes the cell.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.previewer

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.albumpicker.util.CoilImageLoader
import io.trtc.tuikit.atomicx.basecomponent.theme.ColorScheme

class SelectedPhotoItemContent(
    private val items: List<BaseBean>,
    private val currentBean: BaseBean,
    private val colors: ColorScheme,
    private val onItemClick: (BaseBean) -> Unit,
    private val selectedList: State<List<BaseBean>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val bean = items[index]
        // A border appears only when the entry is both selected and equal to currentBean. For
        // example, a selected entry other than currentBean gets none.
        val selected = selectedList.value.contains(bean) && bean == currentBean
        // The cell is always 50.dp. Selection only switches between a 1.5.dp link-colored border
        // and a zero-width transparent one.
        val modifier = Modifier
            .size(50.dp)
            .border(
                width = if (selected) 1.5.dp else 0.dp,
                color = if (selected) colors.textColorLink else Color.Transparent,
                shape = RoundedCornerShape(0.dp)
            )

        // The clickable modifier is added after size and border, so the whole cell takes the tap.
        // Each cell captures its own bean.
        Box(modifier.clickable { onItemClick.invoke(bean) }) {
            // The entry itself is the model given to the shared CoilImageLoader instance. Crop
            // fills the square cell.
            AsyncImage(
                model = bean,
                imageLoader = CoilImageLoader.getInstance(LocalContext.current),
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize(),
                contentDescription = ""
            )
        }
    }
}
