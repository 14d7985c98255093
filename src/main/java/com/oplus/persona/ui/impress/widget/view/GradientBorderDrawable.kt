/*
 * Paints a rounded rectangle with a solid-filled inner area and an outer band, borderWidth wide,
 * filled with a multicolour sweep gradient. setBounds stores borderRect, which every drawing step
 * reads. draw then opens a layer over the bounds, fills the inset rect, adds the ring from
 * drawBorder and restores the layer so both composite together. Alpha and colour filter reach only
 * the fill paint.
 */
package com.oplus.persona.ui.impress.widget.view

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import kotlin.math.max

/**
 * 使用给定的颜色填充[backgroundColor]，绘制border的[borderWidth]宽，圆角为[cornerRadius]
 * 的渐变色圆角
 */
class GradientBorderDrawable(
    private val borderWidth: Float,
    private val cornerRadius: Float,
    private val backgroundColor: Int
) : Drawable() {

    companion object

    /**
     * Null until setBounds runs; while it is null, draw and drawBorder return early and
     * getInnerRect returns null.
     */
    private var borderRect: RectF? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = backgroundColor
    }

    private val gradientColors = intArrayOf(
        0xFF0FA7FF.toInt(), // Sky Blue
        0xFF3D8BFF.toInt(), // Blue
        0xFFBE5DFF.toInt(), // Purple
        0xFFFF5447.toInt(), // Red
        0xFFFFBA19.toInt(), // Orange
        0xFF45E555.toInt(), // Green
        0xFF24BFBF.toInt(), // Cyan
    )

    /**
     * One stop per entry of gradientColors, seven each; SweepGradient needs both arrays to be the
     * same length.
     */
    private val gradientPositions = floatArrayOf(
        0f, 0.1f, 0.46f, 0.52f, 0.68f, 0.92f, 1f
    )

    private fun drawBorder(canvas: Canvas) {
        val rect = borderRect ?: return

        val centerX = rect.centerX()
        val centerY = rect.centerY()
        // Both rounded rects go into one path under EVEN_ODD, so points inside the inner one are
        // covered twice and left unfilled, leaving only the ring of borderWidth.
        val path = Path().apply {
            // 首先从边框的外部画到内部
            fillType = Path.FillType.EVEN_ODD  // EVEN_ODD会自动做减法

            addRoundRect(
                rect,
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
            )

            getInnerRect()?.let {
                addRoundRect(
                    it,
                    innerRadius,
                    innerRadius,
                    Path.Direction.CCW
                )
            }
        }

        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            // The sweep is centred on the bounds, so the colours change with the angle around the
            // centre rather than along the edges.
            shader = SweepGradient(centerX, centerY, gradientColors, gradientPositions)
        }.also {
            canvas.drawPath(path, it)
        }
    }

    private val innerRadius: Float
        get() {
            val outerRadius = cornerRadius
            val border = borderWidth

            // Keeps the inner corner concentric with the outer one: radius 16 with border 4 gives
            // 12, and a border of 20 clamps to 0 instead of a negative radius.
            return max(0f, outerRadius - border)
        }

    private fun getInnerRect(): RectF? {
        val rect = borderRect
        return rect?.let {
            RectF(
                it.left + borderWidth,
                it.top + borderWidth,
                it.right - borderWidth,
                it.bottom - borderWidth
            )
        }
    }

    override fun draw(canvas: Canvas) {
        val rect = borderRect ?: return
        if (rect.isEmpty) return

        // 1. 新建一个和背景同样大小的图层offscreen，然后这样：
        // 2. 背景填充背景色
        // 3. border gradient只绘制到offscreen上
        // 4. 结束这个图层，得到一个和背景组合的结果
        val offsetCanvas = canvas.saveLayer(rect, null)

        // 背景填充
        // 给背景填充bgColor
        getInnerRect()?.let {
            canvas.drawRoundRect(it, innerRadius, innerRadius, paint)
        }

        // border填充
        drawBorder(canvas)

        // 结束后merge到一起
        canvas.restoreToCount(offsetCanvas)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        borderRect = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }
}
