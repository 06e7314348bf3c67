/*
 * Draws the quiz timer as a horizontal ProgressBar with centred text. setProgress takes the
 * fraction of time left and the whole seconds, then redraws both.
 */
package se.valvifen.cellatlas.view.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ProgressBar

import kotlin.math.roundToInt

/**
 * The quiz timer: a bar filled by the fraction of time left, with the seconds left written on it.
 */
class GameTimeProgressView(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    private var secondsText = ""
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
    }

    init {
        max = STEPS
        progress = STEPS
    }

    fun setProgress(fraction: Float, seconds: Int) {
        // With STEPS at 1000, a fraction of 0.4567 becomes progress 457, so the bar moves in
        // tenths of a percent.
        progress = (fraction * STEPS).roundToInt()
        secondsText = seconds.toString()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // ascent is negative, so height minus ascent minus descent, halved, puts the text's middle
        // on the view's middle line.
        canvas.drawText(secondsText, width / 2f, (height - textPaint.ascent() - textPaint.descent()) / 2f, textPaint)
    }

    companion object {
        private const val STEPS = 1000
    }
}
