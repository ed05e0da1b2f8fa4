/*
 * Drawable that morphs between a play triangle and two pause bars. progress, from 0 to 1, moves
 * each corner of the two play halves toward the matching pause-bar corner. Each change of progress
 * invalidates the drawable, so draw rebuilds the path.
 */
package cz.telvotor.progresguru.ui.utils

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * White play triangle or pause bars for the play buttons. The triangle is drawn as two halves
 * whose corners move onto the two bars, so the change between them can be animated.
 */
class PlayPauseDrawable : Drawable() {

    companion object {
        private const val ANIMATION_DURATION = 200L

        // Corners as fractions of the drawn square, clockwise from the top left:
        // the left and right half of the play triangle, then the left and right pause bar.
        private val PLAY_LEFT = floatArrayOf(0.30f, 0.20f, 0.56f, 0.35f, 0.56f, 0.65f, 0.30f, 0.80f)
        /**
         * The tip corner appears twice, so this four-corner shape draws as a triangle, the right
         * half of the play sign.
         */
        private val PLAY_RIGHT = floatArrayOf(0.56f, 0.35f, 0.82f, 0.50f, 0.82f, 0.50f, 0.56f, 0.65f)
        private val PAUSE_LEFT = floatArrayOf(0.24f, 0.22f, 0.43f, 0.22f, 0.43f, 0.78f, 0.24f, 0.78f)
        private val PAUSE_RIGHT = floatArrayOf(0.57f, 0.22f, 0.76f, 0.22f, 0.76f, 0.78f, 0.57f, 0.78f)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val path = Path()

    private var animator: ValueAnimator? = null

    /**
     * 0 draws the play triangle, 1 the pause bars, values between are on the way.
     */
    private var progress = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    fun transformToPlay(animate: Boolean) = transformTo(0f, animate)

    fun transformToPause(animate: Boolean) = transformTo(1f, animate)

    /**
     * A running animation is stopped first, so a new state always wins.
     */
    private fun transformTo(target: Float, animate: Boolean) {
        animator?.cancel()
        if (animate) {
            // The animation starts from the current progress, so a reversal midway continues from
            // the shown shape instead of jumping.
            animator = ValueAnimator.ofFloat(progress, target).apply {
                duration = ANIMATION_DURATION
                // Each frame sets progress, whose setter calls invalidateSelf, so draw runs again.
                addUpdateListener { progress = it.animatedValue as Float }
                start()
            }
        } else {
            progress = target
        }
    }

    override fun draw(canvas: Canvas) {
        // The shapes fill a square centred in the bounds.
        val size = minOf(bounds.width(), bounds.height()).toFloat()
        val left = bounds.exactCenterX() - size / 2
        val top = bounds.exactCenterY() - size / 2

        path.reset()
        addShape(PLAY_LEFT, PAUSE_LEFT, left, top, size)
        addShape(PLAY_RIGHT, PAUSE_RIGHT, left, top, size)
        canvas.drawPath(path, paint)
    }

    private fun addShape(play: FloatArray, pause: FloatArray, left: Float, top: Float, size: Float) {
        for (i in play.indices step 2) {
            // Each coordinate is blended linearly. At progress 0.5, the first corner's x is 0.30 +
            // (0.24 − 0.30) × 0.5 = 0.27 of the size.
            val x = left + size * (play[i] + (pause[i] - play[i]) * progress)
            val y = top + size * (play[i + 1] + (pause[i + 1] - play[i + 1]) * progress)
            // The first corner starts a new contour, so the two halves are separate shapes in one
            // path.
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * TRANSLUCENT, because only part of the bounds is painted and the alpha can change.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
