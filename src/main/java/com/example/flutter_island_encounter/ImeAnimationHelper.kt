/*
 * Installs one window-insets animation callback per decor view and forwards keyboard animation
 * events to Dart over a shared channel. Each event reads the channel field afresh, so an existing
 * callback always uses the channel from the most recent install call. onPrepare records whether
 * the keyboard is showing, onStart sends the bounds, the sampled curve and that flag, and onEnd
 * resets the flag. The callback returns insets and bounds unchanged, so the system animation is
 * not altered and only Dart reacts.
 */
package com.example.flutter_island_encounter

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

// 通过 androidx.core.view.WindowInsetsAnimationCompat.Callback，在键盘动画
// 准备与开始时把时长、起止 inset、插值采样等推给 Dart 侧。
//
object ImeAnimationHelper {
    private const val CHANNEL = "ime_animation_channel"

    /**
     * Volatile because install replaces the channel while the callback reads it during each event.
     */
    @Volatile
    private var channel: MethodChannel? = null

    /**
     * Held weakly so an old decor view is not kept alive. It is compared by identity to detect a
     * repeat install on the same view.
     */
    private var callbackRoot: WeakReference<View>? = null

    fun install(activity: MainActivity, messenger: BinaryMessenger) {
        // The channel is replaced on every call so events reach the latest messenger. The insets
        // callback is installed once per decor view, so a recreated Activity gets its own.
        channel = MethodChannel(messenger, CHANNEL)
        val root = activity.window.decorView
        // On a repeat install the existing callback stays, and it picks up the new channel through
        // the field.
        if (callbackRoot?.get() === root) return
        callbackRoot = WeakReference(root)
        ViewCompat.setWindowInsetsAnimationCallback(
            root,
            object : WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
            ) {
                private val ime = WindowInsetsCompat.Type.ime()
                // 动画开始前键盘是否已可见，用于区分"弹出"与"收起"。
                private var imeVisibleBeforeAnimation = false

                // 当前真实可见键盘高度。
                private fun imeBottom(): Int {
                    // Returns 0 when the root has no window insets, for example before it is
                    // attached.
                    val insets = ViewCompat.getRootWindowInsets(root)
                        ?.getInsets(ime)
                        ?: return 0
                    return insets.bottom
                }

                override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                    // Animations that do not involve the IME, such as system bars alone, are
                    // ignored here as well as in onStart and onEnd.
                    if ((animation.typeMask and ime) == 0) return
                    // The keyboard counts as shown only above 80 pixels of bottom inset. A bottom
                    // inset of 0 gives false, so the animation is reported as showing; 900 gives
                    // true, so it is reported as hiding.
                    imeVisibleBeforeAnimation = imeBottom() > 80
                    channel?.invokeMethod(
                        "imePrepare",
                        mapOf("duration" to animation.durationMillis),
                    )
                }

                override fun onStart(
                    animation: WindowInsetsAnimationCompat,
                    bounds: WindowInsetsAnimationCompat.BoundsCompat,
                ): WindowInsetsAnimationCompat.BoundsCompat {
                    if ((animation.typeMask and ime) == 0) return bounds
                    // 键盘 inset 的下界与上界（上界不小于当前键盘高度）
                    val current = imeBottom()
                    val lower = bounds.lowerBound.bottom
                    // For example, an upper bound of 700 with a current keyboard height of 760
                    // sends 760.
                    val upper = maxOf(bounds.upperBound.bottom, current)
                    val interpolator = animation.interpolator
                    // Sample i is taken at i/32, so i=0 gives 0.0, i=16 gives 0.5 and i=32 gives
                    // 1.0. Each point passes through the animation interpolator, or stays linear
                    // when the interpolator is null.
                    val samples = DoubleArray(33) { i ->
                        val raw = i / 32.0
                        interpolator?.getInterpolation(raw.toFloat())?.toDouble() ?: raw
                    }
                    channel?.invokeMethod(
                        "imeStart",
                        mapOf(
                            "duration" to animation.durationMillis,
                            "lower" to lower,
                            "upper" to upper,
                            // 插值曲线在 [0, 1] 上的 33 个等距采样。
                            "samples" to samples.toList(),
                            "hiding" to imeVisibleBeforeAnimation,
                            "fraction" to animation.interpolatedFraction.toDouble(),
                        ),
                    )
                    // Bounds pass through unchanged, so child views see the normal animation
                    // range.
                    return bounds
                }

                // No per-frame progress is sent. Dart must drive its own animation from the start
                // data alone.
                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>,
                ): WindowInsetsCompat = insets

                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    if ((animation.typeMask and ime) == 0) return
                    // Cleared so that stale visibility cannot leak into the next animation before
                    // onPrepare measures it again.
                    imeVisibleBeforeAnimation = false
                }
            },
        )
    }
}
