package se.valvifen.cellatlas.controller

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat

import se.valvifen.cellatlas.R
import se.valvifen.cellatlas.model.GameModelObject

/**
 * One cell of the quiz board (the root of R.layout.game_cell): it flips to a cell picture, shows a right or wrong
 * pick in colour, and blinks to point out the right cell when the time is up.
 */
class GameCell(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var listener: CellQuizAnimationInterface? = null
    /**
     * Lazy because the child is added only after inflation, not when the constructor runs.
     */
    private val image: ImageView by lazy { findViewById(R.id.game_cell_image) }

    fun setAnimationInterfaceListener(listener: CellQuizAnimationInterface) {
        this.listener = listener
    }

    /**
     * Turns the cell over to the picture of objects[index], after a pause that leaves the last pick's colour in
     * view. All cells of a board flip together, so the last one tells the listener that the board is done.
     */
    fun flipGameCellImage(index: Int, objects: List<GameModelObject>) {
        // Two quarter turns. The picture is swapped at 90°, while the cell is edge-on, so the swap
        // is never seen. One flip takes 500 + 250 + 250 = 1000 ms.
        animate().rotationY(90f).setStartDelay(FLIP_DELAY_MILLIS).setDuration(FLIP_HALF_MILLIS).withEndAction {
            setBackgroundColor(Color.WHITE)
            image.setImageResource(objects[index].imageRes)
            // The start delay must be set back to 0, because the view's animator keeps the 500 ms
            // from the first half.
            animate().rotationY(0f).setStartDelay(0).setDuration(FLIP_HALF_MILLIS).withEndAction {
                if (index == objects.size - 1) listener?.onFlipFinished()
            }
        }
    }

    fun setCorrectColor() = animateColor(R.color.colorCorrect)

    fun setIncorrectColor() = animateColor(R.color.colorIncorrect)

    fun blinkCorrectImage() {
        ObjectAnimator.ofFloat(this, "alpha", 1f, 0.2f).apply {
            duration = BLINK_MILLIS
            // One blink is a fade out and back, so 3 blinks make 6 runs, which is 5 repeats. In
            // all that is 6 × 250 = 1500 ms, ending on full alpha.
            repeatCount = BLINK_COUNT * 2 - 1
            repeatMode = ValueAnimator.REVERSE
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Also reached when the animation is cancelled, so the cell never stays faded.
                    alpha = 1f
                    listener?.onBlinkFinished()
                }
            })
        }.start()
    }

    /** Clears a cell that this level does not use. */
    fun reset() {
        image.setImageDrawable(null)
        setBackgroundColor(Color.WHITE)
        // An unused cell cannot be picked.
        isClickable = false
    }

    /** Shows the picture at once, as a wrong and disabled pick when this cell's tag is among the clicked ones. */
    fun restoreImage(imageRes: Int, clickedImages: List<Int>) {
        image.setImageResource(imageRes)
        // The tag must be an Int; any other tag throws here.
        if (clickedImages.contains(tag as Int)) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorIncorrect))
            isEnabled = false
        }
    }

    private fun animateColor(colorRes: Int) {
        // Always fades from white, whatever colour the cell shows now.
        ObjectAnimator.ofObject(this, "backgroundColor", ArgbEvaluator(), Color.WHITE,
            ContextCompat.getColor(context, colorRes)).setDuration(COLOR_MILLIS).start()
    }

    companion object {
        private const val FLIP_DELAY_MILLIS = 500L
        private const val FLIP_HALF_MILLIS = 250L
        private const val COLOR_MILLIS = 200L
        private const val BLINK_MILLIS = 250L
        private const val BLINK_COUNT = 3
    }
}
