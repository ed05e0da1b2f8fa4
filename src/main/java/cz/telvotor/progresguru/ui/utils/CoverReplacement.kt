/*
 * Draws a placeholder cover whose grey letter is two thirds of the canvas width high. Alpha and
 * colour filter change only the letter, not the light grey fill.
 */
package cz.telvotor.progresguru.ui.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextPaint

// Placeholder cover showing the first letter of the text centered on a grey background
class CoverReplacement(private val text: String?, c: Context) : Drawable() {
    private val textPaint: TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            textAlign = Paint.Align.CENTER
        }

    private val backgroundColor = Color.LTGRAY

    override fun draw(canvas: Canvas) {
        val height = canvas.height.toFloat()
        val width = canvas.width.toFloat()
        // For example, a canvas 120 px wide gives 80 px text.
        textPaint.textSize = width * 2f / 3f
        canvas.drawColor(backgroundColor)
        val xPos = width / 2f
        // Subtracting half of descent plus ascent puts the glyph's vertical middle on the centre;
        // for example, ascent -60 and descent 15 on a height of 300 give 150 + 22.5 = 172.5.
        val yPos = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        // Only the first character is drawn; null or empty text draws "?".
        canvas.drawText(text?.ifEmpty { null } ?: "?", 0, 1, xPos, yPos, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        textPaint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
