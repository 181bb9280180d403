/*
 * Draws one picker cell using the view model in LocalAlbumPickerViewModel. The cell shows the
 * thumbnail loaded through CoilImageLoader with the bean as model, a round mark at the top right,
 * and a duration label for videos. It recomposes when the selection flow changes, so its number
 * follows the selection order.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.albumpicker.model.VideoBean
import io.trtc.tuikit.atomicx.albumpicker.util.CoilImageLoader
import io.trtc.tuikit.atomicx.basecomponent.theme.Colors
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme

/**
 * A square grid cell: the thumbnail, the bean's place in the selection (1-based) when selected,
 * and a video's length. A tap reports the bean.
 */
@Composable
fun AlbumItem(bean: BaseBean, onItemClick: (BaseBean) -> Unit) {
    val model = LocalAlbumPickerViewModel.current
    val selectedList by model.selectedMediaListFlow.collectAsState()
    val colors = LocalTheme.current.colors
    // indexOf relies on BaseBean equality, which BaseBean does not override, so the same bean
    // object must be in the list; -1 means not selected.
    val selectedIndex = selectedList.indexOf(bean)
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clickable { onItemClick(bean) }
    ) {
        // An empty content description marks every thumbnail alike; the example finds cells by it.
        AsyncImage(
            model = bean,
            contentDescription = "",
            imageLoader = CoilImageLoader.getInstance(LocalContext.current),
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        val mark = Modifier
            .align(Alignment.TopEnd)
            .padding(6.dp)
            .size(20.dp)
        // Selecting A, B and C in that order shows 1, 2 and 3; deselecting B renumbers C to 2.
        if (selectedIndex >= 0) {
            Box(mark.background(colors.textColorLink, CircleShape), contentAlignment = Alignment.Center) {
                Text(text = "${selectedIndex + 1}", color = Colors.white1, fontSize = 12.sp)
            }
        } else {
            Box(mark.border(1.dp, Colors.white1, CircleShape))
        }
        if (bean is VideoBean) {
            // Integer division drops the milliseconds: 75_000 becomes 75 s and shows as 1:15, and
            // 59_999 shows as 0:59.
            val seconds = bean.duration / 1000
            Text(
                text = "%d:%02d".format(seconds / 60, seconds % 60),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp),
                color = Colors.white1,
                fontSize = 12.sp,
            )
        }
    }
}
