package io.trtc.tuikit.atomicx.albumpicker.ui.component.videoview

import android.content.Context

/** The previewer's video page. */
class VideoView(context: Context) : android.widget.VideoView(context)
