package io.trtc.tuikit.atomicx.albumpicker.ui.picker

import androidx.compose.runtime.staticCompositionLocalOf
import io.trtc.tuikit.atomicx.albumpicker.viewmodels.AlbumPickerViewModel

/** The picker's view model, provided by whoever hosts the picker's screens. */
val LocalAlbumPickerViewModel = staticCompositionLocalOf<AlbumPickerViewModel> {
    error("No AlbumPickerViewModel provided")
}
