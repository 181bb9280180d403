package io.trtc.tuikit.atomicx.albumpicker.model

/** A named group of media, newest first. */
class BucketBean(val name: String, val albumList: List<BaseBean>)
