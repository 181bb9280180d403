/*
 * Dispatches window-insets animations at MainActivity's decor view and records what reaches Dart
 * on ime_animation_channel. Only IME animations are forwarded, as an imePrepare message with the
 * duration and an imeStart message. The imeStart message carries the bottom insets of the bounds,
 * the hiding flag and sampled interpolator values. A recreated activity must report again on its
 * own.
 */
package com.example.flutter_island_encounter

import android.graphics.Insets
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.animation.AccelerateInterpolator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImeAnimationTest {
    @Test
    fun keyboardAnimationReachesDartAsPrepareAndStart() {
        persistConsent()
        val controller = launchMain()
        val main = controller.get()
        val received = DartSide(main).listen("ime_animation_channel")
        val root = main.window.decorView
        // The bounds differ only at the bottom, 0 and 300, which imeStart reports as lower and
        // upper.
        val bounds = WindowInsetsAnimation.Bounds(Insets.of(0, 0, 0, 0), Insets.of(0, 0, 0, 300))

        // A system-bars animation with no interpolator produces no message at all.
        val bars = WindowInsetsAnimation(WindowInsets.Type.systemBars(), null, 200)
        root.dispatchWindowInsetsAnimationPrepare(bars)
        root.dispatchWindowInsetsAnimationStart(bars, bounds)
        assertEquals(emptyList<Any>(), received)

        val interpolator = AccelerateInterpolator()
        val ime = WindowInsetsAnimation(WindowInsets.Type.ime(), interpolator, 250)
        root.dispatchWindowInsetsAnimationPrepare(ime)
        root.dispatchWindowInsetsAnimationStart(ime, bounds)
        assertEquals(listOf("imePrepare", "imeStart"), received.map { it.method })
        assertEquals(mapOf("duration" to 250L), received[0].arguments)
        val start = received[1].arguments as Map<*, *>
        assertEquals(0, start["lower"])
        assertEquals(300, start["upper"])
        assertEquals(false, start["hiding"])
        val samples = start["samples"] as List<*>
        // The samples are checked as interpolator outputs in steps of 1/32: index 8 is the value
        // at 8/32 = 0.25, and index 32 is the end value 1.0.
        assertEquals(33, samples.size)
        assertEquals(interpolator.getInterpolation(0.25f).toDouble(), samples[8])
        assertEquals(1.0, samples[32])

        // A MainActivity recreated by rotation reports its own keyboard animations.
        val again = controller.recreate().get()
        val receivedAgain = DartSide(again).listen("ime_animation_channel")
        again.window.decorView.dispatchWindowInsetsAnimationPrepare(ime)
        again.window.decorView.dispatchWindowInsetsAnimationStart(ime, bounds)
        assertEquals(listOf("imePrepare", "imeStart"), receivedAgain.map { it.method })
    }
}
