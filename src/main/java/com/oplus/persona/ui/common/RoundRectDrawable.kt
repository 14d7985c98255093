/*
 * Draws a pill shape, a filled rectangle whose corner radius is half its current height,
 * recomputed from the bounds on every draw. getOutline reports the same shape so clipping and
 * shadows match. Alpha and color filter changes go to the single shared paint.
 */
package com.oplus.persona.ui.common

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * 圆角矩形Drawable
 * 支持抗锯齿和Outline
 */
class RoundRectDrawable(
    private val color: Int
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = this@RoundRectDrawable.color
        style = Paint.Style.FILL
    }
    private val path = Path()
    private var cornerRadius: Float = 0f // 最近一次绘制使用的圆角半径

    @Suppress("DEPRECATION")
    override fun draw(canvas: Canvas) {
        // The path is reused across draws, so it must be cleared of the previous shape.
        path.reset()
        val bounds = bounds
        val rect = RectF(
            bounds.left.toFloat(),
            bounds.top.toFloat(),
            bounds.right.toFloat(),
            bounds.bottom.toFloat()
        )

        // 使用高度的一半作为圆角半径，实现圆角矩形效果
        val radius = bounds.height() / 2.0f
        // Example: bounds 200×48 give a radius of 24, so both short ends become semicircles.
        cornerRadius = radius

        // 将四个圆角都设置为半径
        val radii = floatArrayOf(
            radius, radius, // 左上角
            radius, radius, // 右上角
            radius, radius, // 右下角
            radius, radius  // 左下角
        )

        path.addRoundRect(rect, radii, Path.Direction.CW)
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        // Always reported as translucent, whatever the alpha or color.
        return PixelFormat.TRANSLUCENT
    }

    // 提供与绘制形状一致的圆角Outline，用于裁剪和阴影
    override fun getOutline(outline: Outline) {
        val bounds = bounds
        // Empty bounds give an empty outline, so nothing is clipped or shadowed.
        if (bounds.isEmpty) {
            outline.setEmpty()
            return
        }

        // Same formula as draw, so the outline stays identical to the painted shape.
        val radius = bounds.height() / 2.0f
        outline.setRoundRect(
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom,
            radius
        )
    }
}
