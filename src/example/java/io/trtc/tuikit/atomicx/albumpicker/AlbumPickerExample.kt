/*
 * Runs the album picker over an in-memory MediaStore. The test fills DeviceMediaStore with three
 * images and one video, hosts AlbumPickerScreen in a plain ComponentActivity, and waits for the
 * view model's background load. It then prints the grid's semantics tree, taps the first thumbnail
 * and prints the previewer. AlbumPickerScreen provides the view model through
 * LocalAlbumPickerViewModel, which AlbumItem requires, and switches between grid and previewer on
 * one remembered bean.
 */
package io.trtc.tuikit.atomicx.albumpicker

import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.core.content.contentValuesOf
import androidx.lifecycle.ViewModelProvider
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.AlbumGridItemContent
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.AlbumGridItemSpan
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.LocalAlbumPickerViewModel
import io.trtc.tuikit.atomicx.albumpicker.ui.previewer.PreviewContent
import io.trtc.tuikit.atomicx.albumpicker.viewmodels.AlbumPickerViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The album picker's example: an Activity hosts the picker over the device's media (a few photos
 * and a video put into MediaStore first), shows the current bucket as a grid and opens the
 * previewer on a tapped item. Run: mvn test -Dtest=AlbumPickerExample
 */
@RunWith(RobolectricTestRunner::class)
class AlbumPickerExample {
    /**
     * An empty rule launches no activity of its own; the test builds one and sets its content, and
     * the rule only waits on it and inspects it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pickAndPreview() {
        // install must come before the view model is created, since the view model reads
        // MediaStore once, in its init.
        val resolver = DeviceMediaStore.install().context!!.contentResolver
        // date_added grows with the index, so the Screenshots image (offset 2) is the newest
        // photo.
        for ((i, bucket) in listOf("Camera", "Camera", "Screenshots").withIndex()) {
            resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValuesOf("bucket_display_name" to bucket, "date_added" to 1_700_000_000L + i),
            )
        }
        // The video is inserted last but dated 100 after the first photo, so sorting puts it
        // first; its 75_000 ms duration shows as 1:15.
        resolver.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            contentValuesOf(
                "_data" to "/sdcard/DCIM/Camera/clip.mp4", "bucket_display_name" to "Camera",
                "date_added" to 1_700_000_100L, "duration" to 75_000, "owner_package_name" to "com.android.camera",
            ),
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[AlbumPickerViewModel::class.java]
        activity.setContent { AlbumPickerScreen(viewModel) }
        // The media load runs on Dispatchers.IO, so the grid stays empty until the bucket flow is
        // updated; waitUntil allows up to 5 s for that.
        compose.waitUntil(5_000) { viewModel.currentBucketFlow.value.albumList.isNotEmpty() }
        compose.waitForIdle()
        println("Grid:\n" + compose.onRoot().printToString())
        // Every thumbnail has an empty content description, so index 0 is the first grid cell,
        // here the video.
        compose.onAllNodesWithContentDescription("")[0].performClick()
        compose.waitForIdle()
        println("Previewer:\n" + compose.onRoot().printToString())
    }
}

/** The grid of the current bucket; a tapped item opens the previewer, which closes back to it. */
@Composable
fun AlbumPickerScreen(viewModel: AlbumPickerViewModel) {
    var previewing by remember { mutableStateOf<BaseBean?>(null) }
    CompositionLocalProvider(LocalAlbumPickerViewModel provides viewModel) {
        val bucket by viewModel.currentBucketFlow.collectAsState()
        val items = bucket.albumList
        // Copied to a local because a delegated var cannot be smart-cast to non-null.
        val preview = previewing
        if (preview == null) {
            val content = AlbumGridItemContent(items) { previewing = it }
            LazyVerticalGrid(columns = GridCells.Fixed(4)) {
                // The span lambda answers one of the four columns for every item it is asked
                // about.
                items(count = items.size, span = AlbumGridItemSpan({ _, _ -> GridItemSpan(1) }, items)) { content(this, it) }
            }
        } else {
            // Dismissing clears the state and the grid comes back; sending does nothing here.
            PreviewContent(bean = preview, onDismiss = { previewing = null }, onSendClick = {})
        }
    }
}
