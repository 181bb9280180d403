/*
 * A photo bean, adding nothing to BaseBean.
 */
package io.trtc.tuikit.atomicx.albumpicker.model

class ImageBean : BaseBean()
