/*
 * Scales the whole view rather than its drawable: while zoomable, every touch goes to a
 * ScaleGestureDetector, and the running factor becomes scaleX/scaleY about the pinch's focus
 * point.
 */
package com.zoho.livechat.android.ui.customviews

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** An image that can be pinched to zoom (1x to 4x) while zooming is on. */
class ZoomableImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var zoomable = false
    private var scale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each step's factor is relative to the last step, so it multiplies the running scale;
            // for example, 3.5 × 1.5 = 5.25 is held at 4.
            scale = (scale * detector.scaleFactor).coerceIn(1f, 4f)
            pivotX = detector.focusX
            pivotY = detector.focusY
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    fun setZoomable(zoomable: Boolean) {
        this.zoomable = zoomable
        if (!zoomable) {
            // Resetting the field too makes the next pinch start from 1.
            scale = 1f
            scaleX = 1f
            scaleY = 1f
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!zoomable) return super.onTouchEvent(event)
        // Returning true takes the whole gesture, so clicks do not fire while zoomable.
        scaleDetector.onTouchEvent(event)
        return true
    }
}
