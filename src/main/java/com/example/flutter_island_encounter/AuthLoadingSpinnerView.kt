/*
 * Draws a white 270-degree arc with round caps that spins forever, one turn every 800 ms. The
 * animator feeds each angle into sweepRotation and invalidates the view, and onDraw uses that
 * angle as the start of the arc. The spinning runs only while the view is attached to a window.
 */
package com.example.flutter_island_encounter

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator

internal class AuthLoadingSpinnerView(context: Context, private val strokePx: Float) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokePx
        color = Color.WHITE
        strokeCap = Paint.Cap.ROUND
    }
    private var sweepRotation = 0f
    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 800L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            sweepRotation = it.animatedValue as Float
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling before super stops the update listener from invalidating a view that is
        // leaving the window.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // The oval is inset by half the stroke because the stroke is centred on the oval edge.
        // With strokePx 4 the oval runs from (2,2) to (width-2,height-2), so the stroke touches
        // the view edges without being clipped.
        val half = strokePx / 2f
        canvas.drawArc(
            half,
            half,
            width - half,
            height - half,
            sweepRotation,
            270f,
            false,
            paint
        )
    }
}
