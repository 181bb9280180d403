/*
 * Shows a full-screen preview of album media: a header with back, position and select controls, a
 * swipeable pager, a strip of selected thumbnails and a send footer. The outer PreviewContent
 * picks the list to page through and keeps the shown item in remembered state. The pager reports
 * swipes back through onCurrentChanged and scrolls when that item is changed from outside, such as
 * by a thumbnail tap. Header, strip and footer each collect the view model's selected-media flow,
 * so a toggle in the header updates the check mark, the thumbnails and the send label together.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.previewer

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil3.compose.AsyncImage
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.albumpicker.model.ImageBean
import io.trtc.tuikit.atomicx.albumpicker.ui.component.photoview.PhotoView
import io.trtc.tuikit.atomicx.albumpicker.ui.component.videoview.VideoView
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.LocalAlbumPickerViewModel
import io.trtc.tuikit.atomicx.albumpicker.util.CoilImageLoader
import io.trtc.tuikit.atomicx.basecomponent.theme.Colors
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import kotlin.math.max

/**
 * A non-null bean previews the open bucket starting at that item, while null previews the current
 * selection. onDismiss is called once there is nothing left to show. onSendClick is handed to the
 * footer, which calls it only while the selection is non-empty.
 */
@Composable
fun PreviewContent(
    bean: BaseBean?,
    onDismiss: () -> Unit,
    onSendClick: () -> Unit,
) {
    val model = LocalAlbumPickerViewModel.current
    val selectedList by model.selectedMediaListFlow.collectAsState()
    val currentBucket by model.currentBucketFlow.collectAsState()
    // Declared var because the selection branch below replaces it with the selected list for this
    // composition.
    var albumList: List<BaseBean> = currentBucket.albumList
    // Seeded from bean on the first composition only; remember has no key, so a later bean
    // argument does not reset it.
    var currentBean by remember {
        mutableStateOf(bean)
    }

    // Re-runs each time the selection changes, so unselecting the last item in selection mode
    // closes the previewer. With a non-null bean this effect never dismisses.
    LaunchedEffect(selectedList) {
        if (bean == null && selectedList.isEmpty()) {
            onDismiss()
        }
    }

    // With no starting item the previewer pages through the current selection instead of the open
    // bucket. It lands on the first entry, and again whenever the current item leaves the selection.
    if (bean == null) {
        albumList = selectedList
        // An empty selection returns before the Scaffold is composed, so the currentBean!! reads
        // below never meet an empty list. The dismissal runs as an effect rather than directly
        // during composition.
        if (albumList.isEmpty()) {
            LaunchedEffect(Unit) {
                onDismiss()
            }
            return
        }
        if (currentBean !in albumList) currentBean = albumList.first()
    }

    // In bucket mode currentBean starts as the non-null bean and is only ever set to list items,
    // which keeps the !! reads below from failing.
    Scaffold(
        modifier = Modifier
            .background(color = Color(0xFF333333))
            .systemBarsPadding(),
        topBar = {
            PreviewHeader(
                onBackClick = onDismiss,
                currentBean = currentBean!!,
                previewList = albumList
            )
        },
        bottomBar = {
            PreviewFooter(
                onSendClick = onSendClick
            )
        },
        content = { paddingValues ->
            if (albumList.isNotEmpty() && currentBean != null) {
                Box(
                    modifier = Modifier
                        .background(color = Color(0xFF333333))
                        .padding(paddingValues = paddingValues),
                ) {
                    // The pager and the thumbnail strip share currentBean. The pager writes it on
                    // a swipe, the strip writes it on a tap, and the pager then scrolls to follow.
                    PreviewContent(
                        modifier = Modifier.fillMaxSize(),
                        currentBean = currentBean!!,
                        previewList = albumList,
                        onCurrentChanged = {
                            currentBean = it
                        }
                    )

                    SelectedPhotos(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomStart),
                        currentBean = currentBean!!,
                        onItemClick = {
                            if (albumList.contains(it)) {
                                // A selected item that is absent from albumList is ignored, since
                                // indexOf would give -1 and the pager would fall back to page 0.
                                currentBean = it
                            }
                        },
                    )
                }
            } else {
                // Dismisses when there is no list or no item to show.
                LaunchedEffect(Unit) {
                    onDismiss()
                }
            }
        }
    )
}

/**
 * Builds the header bar: a back arrow, a position counter and a select toggle for the shown item.
 */
@Composable
fun PreviewHeader(
    onBackClick: () -> Unit,
    currentBean: BaseBean,
    previewList: List<BaseBean>,
) {
    val model = LocalAlbumPickerViewModel.current
    val selectedList by model.selectedMediaListFlow.collectAsState()
    val colors = LocalTheme.current.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color(0xFF333333))
            .padding(16.dp)
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(24.dp)
                .clickable {
                    onBackClick()
                },
            tint = Colors.white1,
        )
        // The counter is one-based, so the third of five items shows 3/5. An item missing from the
        // list gives indexOf -1 and reads 0/5.
        Text(
            text = "${previewList.indexOf(currentBean) + 1}/${previewList.size}",
            modifier = Modifier.align(Alignment.Center),
            color = Colors.white1,
            fontSize = 16.sp,
        )
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    // Selection is toggled in the view model, and the mark below follows through
                    // the collected list. In selection mode, unselecting also removes the item
                    // from the paged list, so the outer composable moves to the first remaining
                    // item or dismisses.
                    model.toggleSelectMedia(currentBean)
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (selectedList.contains(currentBean)) {
                Icon(
                    imageVector = Icons.Filled.Done,
                    contentDescription = "",
                    modifier = Modifier
                        .size(16.dp)
                        .background(colors.textColorLink, CircleShape),
                    tint = Colors.white1
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .border(1.dp, color = Color(0xFF999999), CircleShape)
                )
            }
            Text(
                text = stringResource(id = R.string.album_picker_select),
                color = Colors.white1,
                fontSize = 16.sp
            )
        }
    }
}

/**
 * Pages through previewList and keeps the pager and currentBean in step in both directions.
 */
@Composable
fun PreviewContent(
    modifier: Modifier = Modifier,
    currentBean: BaseBean,
    previewList: List<BaseBean>,
    onCurrentChanged: (BaseBean) -> Unit,
) {
    Box(modifier = modifier) {
        val context = LocalContext.current
        // An item missing from the list gives indexOf -1, so max clamps the start to page 0.
        // pageCount is read through a lambda, so the count follows the list as it shrinks or
        // grows.
        val pagerState = rememberPagerState(
            initialPage = max(previewList.indexOf(currentBean), 0),
            pageCount = {
                previewList.size
            }
        )
        // Keyed on the current page, so each swipe reports the new item upward. The range check
        // guards against a page index left over after the list got shorter.
        LaunchedEffect(pagerState.currentPage) {
            if (previewList.isNotEmpty() && pagerState.currentPage in previewList.indices) {
                onCurrentChanged(previewList[pagerState.currentPage])
            }
        }
        // Keyed on currentBean, so a thumbnail tap scrolls the pager there. When the change came
        // from a swipe, the pager is already on that page and the scroll changes nothing.
        LaunchedEffect(currentBean) {
            pagerState.scrollToPage(max(previewList.indexOf(currentBean), 0))
        }

        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { pageIndex ->
            val itemBean = previewList[pageIndex]
            // ImageBean pages are drawn into a PhotoView hosted in an AndroidView; any other bean
            // is handled as a video.
            if (itemBean is ImageBean) {
                AndroidView(
                    factory = { context ->
                        PhotoView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = {
                        // Runs when the view is made and again when the page's item changes, so a
                        // page that now holds another item shows it. Caching, transforms and
                        // animation are disabled so the file is decoded as-is into the PhotoView.
                        Glide.with(it.context)
                            .load(itemBean.finalUri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .dontTransform()
                            .dontAnimate()
                            .into(it)
                    }
                )
            } else {
                Box {
                    // The VideoView is kept across recompositions of this page. isStartVideo is
                    // keyed on the item, so it resets to false whenever the page shows another
                    // item.
                    val videoView = remember { VideoView(context) }
                    var isStartVideo by remember(itemBean) { mutableStateOf(false) }
                    // When the page leaves composition, playback is suspended, but only if the
                    // user started it.
                    DisposableEffect(Unit) {
                        onDispose {
                            if (isStartVideo) {
                                videoView.suspend()
                            }
                        }
                    }
                    // update sets the URI again whenever the item changes, without starting
                    // playback.
                    AndroidView(
                        factory = { videoView },
                        modifier = Modifier,
                        update = {
                            it.setVideoURI(itemBean.finalUri)
                        }
                    )
                    // The cover frame and play button hide the VideoView until the user starts
                    // playback; once started, they are not shown again for this page's item.
                    if (!isStartVideo) {
                        // The bean itself is passed as the model to the shared loader from
                        // CoilImageLoader, which draws the cover frame.
                        val imageLoader = CoilImageLoader.getInstance(context)
                        AsyncImage(
                            model = itemBean,
                            contentDescription = "",
                            imageLoader = imageLoader,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier
                                .size(80.dp)
                                .align(Alignment.Center)
                                .clickable {
                                    // Playback starts before the flag flips. The recomposition
                                    // that follows then drops the cover and the button, uncovering
                                    // the playing view.
                                    videoView.start()
                                    isStartVideo = true
                                },
                            tint = Colors.white1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows every selected item, not the paged list. The item equal to currentBean gets a
 * link-coloured border and the others a transparent one of the same width, so all thumbnails keep
 * one size.
 */
@Composable
fun SelectedPhotos(
    modifier: Modifier,
    currentBean: BaseBean,
    onItemClick: (BaseBean) -> Unit,
) {
    val model = LocalAlbumPickerViewModel.current
    val list by model.selectedMediaListFlow.collectAsState()
    val colors = LocalTheme.current.colors
    LazyRow(
        modifier = modifier
            .background(color = Color(0xFF333333))
            .padding(horizontal = 0.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(list) { item ->
            val imageLoader = CoilImageLoader.getInstance(LocalContext.current)
            AsyncImage(
                model = item,
                contentDescription = "",
                imageLoader = imageLoader,
                modifier = Modifier
                    .size(56.dp)
                    .border(
                        width = 2.dp,
                        color = if (item == currentBean) colors.textColorLink else Color.Transparent,
                    )
                    .clickable {
                        // Passed up to the outer composable, which moves the pager only to items
                        // that are in the paged list.
                        onItemClick(item)
                    },
                contentScale = ContentScale.Crop
            )
        }
    }

}

/**
 * Draws the send button, whose label carries the selection count: with three items selected it
 * reads the send text followed by (3), and with none it shows the bare send text.
 */
@Composable
fun PreviewFooter(onSendClick: () -> Unit) {
    val model = LocalAlbumPickerViewModel.current
    val selectedList by model.selectedMediaListFlow.collectAsState()
    val colors = LocalTheme.current.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color(0xFF333333))
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        Text(
            text = stringResource(id = R.string.album_picker_send) +
                    if (selectedList.isEmpty()) {
                        ""
                    } else {
                        "(${selectedList.size})"
                    },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .background(
                    color = if (selectedList.isEmpty()) {
                        // Greyed out when nothing is selected; the click handler below also
                        // ignores taps in that case.
                        Color(0xFF555555)
                    } else {
                        colors.textColorLink
                    },
                    shape = RoundedCornerShape(6.dp)
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    if (selectedList.isNotEmpty()) {
                        onSendClick()
                    }
                }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = Colors.white1,
            fontSize = 16.sp,
            lineHeight = 28.sp
        )
    }
}
