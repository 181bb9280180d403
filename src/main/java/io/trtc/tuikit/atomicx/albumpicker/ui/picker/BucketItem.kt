/*
 * Lays out one bucket as a clickable row showing the bucket's first bean as a thumbnail, then its
 * name and its item count in parentheses.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.trtc.tuikit.atomicx.albumpicker.model.BucketBean
import io.trtc.tuikit.atomicx.albumpicker.util.CoilImageLoader

/** A bucket row: its first item's thumbnail, its name and its count. A tap reports the bucket. */
@Composable
fun BucketItem(bucket: BucketBean, onItemClick: (BucketBean) -> Unit) {
    // Padding comes after clickable, so the padded area is part of the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onItemClick(bucket) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // When the list comes from AlbumPickerViewModel, the first bean is the newest; an empty
        // bucket passes a null model.
        AsyncImage(
            model = bucket.albumList.firstOrNull(),
            contentDescription = "",
            imageLoader = CoilImageLoader.getInstance(LocalContext.current),
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(56.dp),
        )
        Text(text = bucket.name, fontSize = 16.sp)
        // A bucket of three beans shows (3).
        Text(text = "(${bucket.albumList.size})", color = Color(0xFF999999), fontSize = 14.sp)
    }
}
