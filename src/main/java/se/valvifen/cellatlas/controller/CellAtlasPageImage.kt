package se.valvifen.cellatlas.controller

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import androidx.appcompat.widget.AppCompatImageView

/**
 * A cell picture the user can pinch to zoom in and out; resetScale() shows it whole again.
 */
class CellAtlasPageImage(context: Context) : AppCompatImageView(context) {

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scales relative to the current scale and keeps it within 1..4. For example, 3 × 1.5
            // = 4.5, which is capped to 4.
            val scale = (scaleX * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // While pinching, the ViewPager must not take the gesture as a swipe.
        if (scaleDetector.isInProgress) parent?.requestDisallowInterceptTouchEvent(true)
        // Always consumes the event, so this view receives the rest of the gesture and the
        // detector sees every finger.
        return true
    }

    fun resetScale() {
        scaleX = MIN_SCALE
        scaleY = MIN_SCALE
    }

    companion object {
        private const val MIN_SCALE = 1f
        private const val MAX_SCALE = 4f
    }
}
