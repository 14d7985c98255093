/*
 * Draws a bitmap in the leading margin of a paragraph's first line and reserves IconMarginSpan's
 * margin on that line only. The bitmap is centred vertically in the line that holds the span's
 * start. In centre-aligned layouts it is also shifted by half the width the line's text leaves
 * free, and the shift is mirrored for right-to-left text.
 */
package com.oplus.oss.route.thirdapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.IconMarginSpan

class BitmapMarginSpan(private val bitmap: Bitmap, padding: Int) : IconMarginSpan(bitmap, padding) {
    /**
     * 计算绘制 Bitmap 需要的水平偏移量
     * @param paint 用于测量文字宽度的画笔
     * @param layout 当前布局对象
     * @param subText 当前行的文本内容
     * @return 水平偏移量
     */
    private fun calculateOffset(
        paint: Paint?, layout: Layout, subText: CharSequence
    ): Float {

        // 只处理居中对齐的 Bitmap
        if (Layout.Alignment.ALIGN_CENTER != layout.alignment) {
            // With any other alignment the bitmap sits right at the margin edge x.
            return 0f
        }

        // 计算可用宽度（布局宽度 - 左边距）
        val availableWidth = layout.width.toFloat() - getLeadingMargin(true)
        // 文字实际占用宽度
        val textWidth = paint?.measureText(subText.toString()) ?: 0f
        // 居中偏移 = (可用宽度 - 文字宽度) / 2
        return (availableWidth - textWidth) / 2f
    }

    /**
     * In a centred layout with width 600, margin 50 and text 300 px wide, the offset is (550 -
     * 300) / 2 = 125, so left-to-right draws at x + 125 and right-to-left at x - bitmap width -
     * 125.
     */
    override fun drawLeadingMargin(
        canvas: Canvas?,
        paint: Paint?,
        x: Int,
        dir: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence?,
        start: Int,
        end: Int,
        first: Boolean,
        layout: Layout
    ) {
        // 只在第一行绘制
        if (first) {
            // The text must be Spanned so that this span's own start can be looked up.
            val spanned = text as Spanned
            val spanStart = spanned.getSpanStart(this)
            // A line with top 0 and bottom 60 and a 40 px bitmap give y = (60 - 0 - 40) / 2 = 10.
            val spanLine = layout.getLineForOffset(spanStart)
            val spanLineTop = layout.getLineTop(spanLine)
            val spanLineBottom = layout.getLineBottom(spanLine)

            // 计算垂直居中位置
            val y: Float = (spanLineBottom - spanLineTop - bitmap.height) / 2f

            // 计算水平偏移量（处理居中对齐）
            val offsetX =
                calculateOffset(paint, layout, spanned.subSequence(start, end))
            // 根据布局方向计算最终绘制位置
            val drawX = if (dir > 0) {
                // 左到右布局
                x + offsetX
            } else {
                // 右到左布局
                x - bitmap.width - offsetX
            }
            // 绘制 Bitmap
            canvas?.drawBitmap(bitmap, drawX, y, paint)
        }
    }

    /**
     * 获取左边距宽度
     * 只在第一行返回边距，其他行返回0
     */
    override fun getLeadingMargin(first: Boolean): Int {
        // Later lines get no indent, so wrapped text returns to the edge.
        return if (first) {
            super.getLeadingMargin(true)
        } else {
            0
        }
    }

    companion object
}
