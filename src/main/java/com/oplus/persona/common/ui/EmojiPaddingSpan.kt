package com.oplus.persona.common.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Draws the spanned text (an emoji) with extra space before and after it, in pixels.
 */
class EmojiPaddingSpan(private val paddingStart: Int, private val paddingEnd: Int) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        fm?.let { paint.getFontMetricsInt(it) }
        val width = if (text == null) 0f else paint.measureText(text, start, end)
        return paddingStart + width.toInt() + paddingEnd
    }

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        text ?: return
        canvas.drawText(text, start, end, x + paddingStart, y.toFloat(), paint)
    }
}
