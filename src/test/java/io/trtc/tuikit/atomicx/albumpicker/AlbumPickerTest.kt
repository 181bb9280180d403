/*
 * Tests the album picker against media rows inserted through DeviceMediaStore. The rows are parsed
 * into image and video beans and gathered into an All bucket, newest first. Each test then
 * previews them page by page, selects them, and shows them in grid, bucket and thumbnail cells. An
 * activity built per test hosts the Compose content, and the AlbumPickerViewModel is taken from
 * that activity and provided as LocalAlbumPickerViewModel. The composables and the assertions
 * therefore share one selection.
 */
package io.trtc.tuikit.atomicx.albumpicker

import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.content.contentValuesOf
import androidx.core.view.descendants
import androidx.lifecycle.ViewModelProvider
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.albumpicker.model.ImageBean
import io.trtc.tuikit.atomicx.albumpicker.model.VideoBean
import io.trtc.tuikit.atomicx.albumpicker.ui.component.photoview.PhotoView
import io.trtc.tuikit.atomicx.albumpicker.ui.component.videoview.VideoView
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.AlbumGridItemContent
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.AlbumGridItemSpan
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.BucketListItemContent
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.LocalAlbumPickerViewModel
import io.trtc.tuikit.atomicx.albumpicker.ui.previewer.PreviewContent
import io.trtc.tuikit.atomicx.albumpicker.ui.previewer.PreviewDismissAction
import io.trtc.tuikit.atomicx.albumpicker.ui.previewer.SelectedPhotoClickAction
import io.trtc.tuikit.atomicx.albumpicker.ui.previewer.SelectedPhotoItemContent
import io.trtc.tuikit.atomicx.albumpicker.viewmodels.AlbumPickerViewModel
import io.trtc.tuikit.atomicx.albumpicker.viewmodels.ImageVideoBeanParser
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlbumPickerTest {
    /**
     * The rule sets no content of its own; it finds nodes in the activity's composition and waits
     * on it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit builds a new test instance per method, so each test gets a fresh activity and
     * view-model store.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Only loadMedia assigns this, so tests must call loadMedia before using it.
     */
    private lateinit var viewModel: AlbumPickerViewModel
    /**
     * This is a getter, so each read sees the selection at that moment.
     */
    private val selected get() = viewModel.selectedMediaListFlow.value

    /** The device holds three photos, one outside any bucket, and a video; the view model reads them. */
    private fun loadMedia(): List<BaseBean> {
        val resolver = DeviceMediaStore.install().context!!.contentResolver
        // The images carry dates 100, 300 and 50, and the video carries 200, so newest-first gives
        // 300, 200, 100, 50.
        for ((added, bucket) in listOf(100L to "Camera", 300L to null, 50L to "Camera")) {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValuesOf("bucket_display_name" to bucket, "date_added" to added))
        }
        resolver.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            contentValuesOf("_data" to "/sdcard/clip.mp4", "bucket_display_name" to "Camera", "date_added" to 200L, "duration" to 75_000, "owner_package_name" to "com.android.camera"),
        )
        // The view model comes from the activity's store, the same instance show provides to the
        // composables.
        viewModel = ViewModelProvider(activity)[AlbumPickerViewModel::class.java]
        // Loading finishes later, so the test waits until the current bucket has items.
        compose.waitUntil { viewModel.currentBucketFlow.value.albumList.isNotEmpty() }
        return viewModel.currentBucketFlow.value.albumList
    }

    /**
     * Lists every view in the activity's window, used to find the PhotoView or VideoView a preview
     * page creates.
     */
    private fun pageViews() = (activity.window.decorView as ViewGroup).descendants

    /**
     * Each call replaces the activity's content, so only the latest show is on screen.
     */
    private fun show(content: @Composable () -> Unit) =
        activity.setContent { CompositionLocalProvider(LocalAlbumPickerViewModel provides viewModel, content = content) }

    @Test
    fun mediaStoreRowsBecomeTheCurrentBucketNewestFirst() {
        val items = loadMedia()
        assertEquals(listOf(300L, 200L, 100L, 50L), items.map { it.addTime })
        assertEquals(listOf(ImageBean::class, VideoBean::class, ImageBean::class, ImageBean::class), items.map { it::class })
        // The image with no bucket is given the name "0".
        assertEquals("0", items[0].bucketName)
        // An image's finalUri is its id appended to the images content URI.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${items[0].id}"), items[0].finalUri)
        val video = items[1] as VideoBean
        assertEquals(75_000, video.duration)
        assertEquals("com.android.camera", video.ownPackageName)
        assertEquals("/sdcard/clip.mp4", video.path)
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "${video.id}"), video.finalUri)
        assertEquals("All", viewModel.currentBucketFlow.value.name)
    }

    @Test
    fun parserKeepsTheBeanDefaultsForMissingColumns() {
        // A cursor with only _id yields an image with that id, while the bucket and date keep
        // their defaults.
        val image = ImageVideoBeanParser.parse(MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(5)) }, false).single()
        assertEquals(5, image.id)
        assertNull(image.bucketName)
        assertEquals(0L, image.addTime)
        // With true the parser makes videos; with no uri, the path becomes a file URI, and a null
        // bucket becomes "0".
        val videos = MatrixCursor(arrayOf("_data", "bucket_display_name")).apply { addRow(arrayOf("/sdcard/a.mp4", null)) }
        val video = ImageVideoBeanParser.parse(videos, true).single() as VideoBean
        assertNull(video.uri)
        assertEquals("0", video.bucketName)
        assertEquals(Uri.parse("file:///sdcard/a.mp4"), video.finalUri)
        assertTrue(ImageVideoBeanParser.parse(null, true).isEmpty())
    }

    @Test
    fun previewerPagesTheBucketAndSendsOnlyASelection() {
        val items = loadMedia()
        var sent = 0
        // items[2] is the third newest, so the pager opens on page 3 of the four bucket items.
        show { PreviewContent(bean = items[2], onDismiss = {}, onSendClick = { sent++ }) }
        compose.onNodeWithText("3/4").assertExists()
        assertTrue(pageViews().any { it is PhotoView })
        compose.onNodeWithText("Send").performClick()
        assertEquals(0, sent)
        compose.onNodeWithText("Select").performClick()
        assertEquals(listOf(items[2]), selected)
        // Once something is selected, the send button shows the count and calls onSendClick.
        compose.onNodeWithText("Send(1)").performClick()
        assertEquals(1, sent)
        compose.onNodeWithText("Select").performClick()
        assertEquals(emptyList<BaseBean>(), selected)
        compose.onNodeWithText("Send").assertExists()
    }

    @Test
    fun previewOfTheSelectionClosesWhenNothingIsLeft() {
        val items = loadMedia()
        // items[1] is the video and items[3] the oldest photo, so the selection preview opens on a
        // VideoView.
        viewModel.toggleSelectMedia(items[1])
        viewModel.toggleSelectMedia(items[3])
        var dismissed = 0
        // A null bean makes the previewer page through the selection instead of the bucket.
        show { PreviewContent(bean = null, onDismiss = { dismissed++ }, onSendClick = {}) }
        compose.onNodeWithText("1/2").assertExists()
        assertTrue(pageViews().any { it is VideoView })
        compose.onNodeWithText("Send(2)").assertExists()
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("1/1").assertExists()
        assertEquals(0, dismissed)
        compose.onNodeWithText("Select").performClick()
        // Dismissal is checked only after the composition settles, and any positive count passes.
        compose.waitForIdle()
        assertTrue(dismissed > 0)
    }

    @Test
    fun previewOfTheSelectionFollowsTheUserAndEachPageShowsItsOwnItem() {
        val items = loadMedia()
        listOf(items[0], items[2], items[3]).forEach(viewModel::toggleSelectMedia)
        show { PreviewContent(bean = null, onDismiss = {}, onSendClick = {}) }
        // Reads the Glide request stored on the single PhotoView's tag; its text names the model
        // URI being loaded.
        fun photoRequest() = pageViews().filterIsInstance<PhotoView>().single()
            .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()
        compose.onNodeWithText("1/3").assertExists()
        assertTrue(photoRequest().contains("[model=${items[0].finalUri},"))
        // Unchecking the shown photo hands its page to the next one.
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("1/2").assertExists()
        assertTrue(photoRequest().contains("[model=${items[2].finalUri},"))
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("2/2").assertExists()
        // A selection that grows meanwhile recomposes the previewer, which stays on the shown item.
        viewModel.toggleSelectMedia(items[1])
        compose.onNodeWithText("2/3").assertExists()

        // A started video's page taken over by another video offers play again.
        val videos = List(2) { n -> VideoBean().apply { path = "/sdcard/v$n.mp4" } }
        viewModel.selectedMediaListFlow.value.forEach(viewModel::toggleSelectMedia)
        videos.forEach(viewModel::toggleSelectMedia)
        // The play button is the clickable node with neither text nor content description.
        val play = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        compose.onNodeWithText("1/2").assertExists()
        compose.onNode(play).performClick()
        compose.onNode(play).assertDoesNotExist()
        // Unchecking the playing video gives its page to the other one, which must offer play
        // again rather than inherit the playing state.
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("1/1").assertExists()
        compose.onNode(play).assertExists()
    }

    @Test
    fun cellsShowTheirItemsAndReportTaps() = runTest {
        val items = loadMedia()
        // The selected items[2] shows the number 1, which serves as a single-cell reference.
        viewModel.toggleSelectMedia(items[2])
        val tapped = mutableListOf<Any>()
        // The span is asked by item: the video takes a whole row.
        val span = AlbumGridItemSpan({ _, item -> GridItemSpan(if (item is VideoBean) 4 else 1) }, items)
        show {
            // Returns a per-item lambda that the grid calls with its item scope and index.
            val cell = AlbumGridItemContent(items) { tapped += it }
            LazyVerticalGrid(columns = GridCells.Fixed(4)) { items(items.size, span = span) { cell(this, it) } }
        }
        val selectedCell = compose.onNodeWithText("1").getBoundsInRoot()
        val videoCell = compose.onNodeWithText("1:15").getBoundsInRoot()
        // In the 4-column grid the video cell must be four cells wide, within 1 dp.
        assertEquals((selectedCell.right - selectedCell.left).value * 4, (videoCell.right - videoCell.left).value, 1f)
        compose.onNodeWithText("1:15").performClick()
        assertEquals(listOf<Any>(items[1]), tapped)

        val bucket = viewModel.currentBucketFlow.value
        show {
            val row = BucketListItemContent(listOf(bucket)) { tapped += it }
            LazyColumn { items(1) { row(this, it) } }
        }
        compose.onNodeWithText("(4)").assertExists()
        compose.onNodeWithText("All").performClick()
        assertEquals(bucket, tapped.last())

        show {
            val selectedList = viewModel.selectedMediaListFlow.collectAsState()
            val thumb = SelectedPhotoItemContent(items, items[2], LocalTheme.current.colors, { tapped += it }, selectedList)
            LazyRow { items(items.size) { thumb(this, it) } }
        }
        // The fourth clickable thumbnail belongs to items[3], so the tap reports that item.
        compose.onAllNodes(hasClickAction())[3].performClick()
        assertEquals(items[3], tapped.last())

        // The action factories return plain functions, so they are called directly with no UI.
        SelectedPhotoClickAction({ tapped += it }, items[0])()
        assertEquals(items[0], tapped.last())
        PreviewDismissAction { tapped += "dismissed" }(this)
        assertEquals("dismissed", tapped.last())
    }
}
