/*
 * Loads every image and video row from MediaStore once, on Dispatchers.IO in viewModelScope, and
 * publishes them as one bucket sorted newest first. Until then the bucket, named by
 * album_picker_all, is empty. The selection is a separate flow kept in tap order, which AlbumItem
 * reads to number its cells.
 */
package io.trtc.tuikit.atomicx.albumpicker.viewmodels

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.albumpicker.model.BucketBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The picker's state: the device's images and videos, newest first, as the current bucket, and
 * the selection in the order it was made. Media is read from MediaStore once, when created.
 */
class AlbumPickerViewModel(application: Application) : AndroidViewModel(application) {
    private val _currentBucketFlow = MutableStateFlow(
        BucketBean(application.getString(R.string.album_picker_all), emptyList())
    )
    val currentBucketFlow: StateFlow<BucketBean> = _currentBucketFlow.asStateFlow()

    private val _selectedMediaListFlow = MutableStateFlow<List<BaseBean>>(emptyList())
    val selectedMediaListFlow: StateFlow<List<BaseBean>> = _selectedMediaListFlow.asStateFlow()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Images come before videos in the concatenation; sortedByDescending is stable, so an
            // image and a video with the same addTime keep that order.
            val media = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_COLUMNS, false) +
                query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_COLUMNS, true)
            // update keeps the bucket's name and replaces only its list.
            _currentBucketFlow.update { BucketBean(it.name, media.sortedByDescending(BaseBean::addTime)) }
        }
    }

    /** Adds the bean to the selection, or takes it out when it is there. */
    fun toggleSelectMedia(bean: BaseBean) {
        // Removal keeps the order of the rest: toggling B in [A, B, C] gives [A, C].
        _selectedMediaListFlow.update { if (bean in it) it - bean else it + bean }
    }

    /**
     * No selection and no sort order are passed, so every row comes back in the provider's order;
     * sorting happens in init.
     */
    private fun query(uri: Uri, columns: Array<String>, isVideo: Boolean): List<BaseBean> =
        getApplication<Application>().contentResolver
            .query(uri, columns, null, null, null)
            .use { ImageVideoBeanParser.parse(it, isVideo) }

    private companion object {
        val IMAGE_COLUMNS = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
        )
        val VIDEO_COLUMNS = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.VideoColumns.DURATION,
            "owner_package_name",
        )
    }
}
