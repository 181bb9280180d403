/*
 * Wraps a dismiss callback as a suspending action that just calls it.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.previewer

import kotlinx.coroutines.CoroutineScope

class PreviewDismissAction(private val onDismiss: () -> Unit) {
    suspend operator fun invoke(scope: CoroutineScope) {
        onDismiss()
    }
}
