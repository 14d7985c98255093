/*
 * Draws a rounded content area decorated by a list of ShadowData entries. draw paints every drop
 * shadow first, then the optional background clipped to the rounded or smoothed outline from
 * createPath, then the inner shadows inside that outline, so drop shadows sit beneath the content
 * and inner shadows on top. setCornerParams should be called before drawing, since createPath
 * reads cornerRadius and cornerSmoothness, while each shadow uses its own cornerRadius. Alpha
 * scales only the drop-shadow colour.
 */
package com.oplus.persona.ui.impress.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.oplus.graphics.OplusPath

class ShadowDrawable(val context: Context, val background: Drawable? = null) : Drawable() {

    /**
     * Sizes are in pixels. dropShadow picks outer or inner drawing, spread grows only outer
     * shadows, and innerPadding sets the stroke width of inner shadows.
     */
    data class ShadowData(
        val cornerRadius: Int,
        val shadowRadius: Int,
        val offsetX: Int = 0,
        val offsetY: Int = 0,
        val shadowColor: Int = Color.argb(0x14, 0, 0, 0),
        val dropShadow: Boolean = true,
        val spread: Int = 0,
        val innerPadding: Int = 0,
        val limitRect: RectF? = null,
    )

    companion object {
        private const val TAG = "ShadowDrawable"
    }

    protected val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val shadowList = mutableListOf<ShadowData>()

    private var colorFilter: ColorFilter? = null
    var cornerRadius = 0f
    var cornerSmoothness = 0f
    var extraPadding = 0f
    private var alpha = 0xFF

    fun addShadows(vararg data: ShadowData) {
        synchronized(shadowList) {
            shadowList.addAll(data)
        }
        invalidateSelf()
    }

    protected fun drawInnerShadow(canvas: Canvas, rect: RectF, data: ShadowData) {
        val cornerRadius = data.cornerRadius.toFloat()
        strokePaint.reset()
        // The transparent colour keeps the stroke itself invisible, so only its shadow layer
        // shows.
        strokePaint.color = Color.TRANSPARENT
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = data.innerPadding.toFloat()
        strokePaint.setShadowLayer(
            data.shadowRadius.toFloat(),
            data.offsetX.toFloat(),
            data.offsetY.toFloat(),
            data.shadowColor
        )

        val innerPath = Path()

        // 1) fill rect
        val offsetRect = RectF(rect)
        // Shifting the stroked outline by the offset while clipping to the unshifted rect leaves
        // more shadow along the edges the offset moves away from.
        offsetRect.offset(data.offsetX.toFloat(), data.offsetY.toFloat())
        innerPath.addRoundRect(offsetRect, cornerRadius, cornerRadius, Path.Direction.CW)

        // 2) clip to rect
        val clipPath = Path()
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)

        val smoothedClipPath = createPath()
        canvas.save()
        // The two clips intersect, so the inner shadow stays inside both the plain rounded rect
        // and the smoothed outline that also clips the background.
        canvas.clipPath(clipPath)
        canvas.clipPath(smoothedClipPath)
        canvas.drawPath(innerPath, strokePaint)
        canvas.restore()
    }

    protected fun drawDropShadow(canvas: Canvas, rect: RectF, data: ShadowData) {
        shadowPaint.reset()
        shadowPaint.color = Color.TRANSPARENT

        val finalRect = RectF(rect)
        // A negative inset grows the rect: spread 4 on a 100x50 rect gives 108x58, before the
        // shadow blur is added.
        finalRect.inset(-data.spread.toFloat(), -data.spread.toFloat())

        // 阴影颜色的透明度随setAlpha缩放
        val color = Color.argb(
            ((data.shadowColor shr 24 and 0xFF) * (alpha / 255f)).toInt(),
            Color.red(data.shadowColor),
            Color.green(data.shadowColor),
            Color.blue(data.shadowColor),
        )

        // For example, shadow alpha 0x14 (20) at drawable alpha 128 gives 20*128/255, about 10.
        shadowPaint.setShadowLayer(
            data.shadowRadius.toFloat(),
            data.offsetX.toFloat(),
            data.offsetY.toFloat(),
            color
        )
        canvas.drawRoundRect(finalRect, data.cornerRadius.toFloat(), data.cornerRadius.toFloat(), shadowPaint)
    }

    /** 需要[content][cornerRadius]被设置才可使用 */
    private fun createPath(content: RectF = RectF(bounds)): Path {
        // Without a radius or smoothness, a plain rounded rect is used and OplusPath is not
        // touched.
        if (cornerRadius == 0f || cornerSmoothness == 0f) {
            return Path().apply {
                addRoundRect(content, cornerRadius, cornerRadius, Path.Direction.CW)
            }
        }

        val path = Path()
        // Any throwable from the smoothed call falls back to adding a plain rounded rect on the
        // same path.
        runCatching {
            OplusPath(path).addSmoothRoundRect(
                content, cornerRadius, cornerRadius, cornerSmoothness, Path.Direction.CW
            )
        }.onFailure {
            path.addRoundRect(content, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        return path
    }

    override fun draw(canvas: Canvas) {
        val contentRect = RectF(bounds)

        shadowList
            .filter { it.dropShadow }
            .forEach {
                drawDropShadow(canvas, contentRect, it)
            }

        if (background != null) {
            val path = createPath()
            // 3) draw bg
            canvas.save()
            canvas.clipPath(path)
            // The background is resized to this drawable's width and height on each draw, starting
            // at the origin.
            background.bounds = Rect(0, 0, bounds.width(), bounds.height())
            background.draw(canvas)
            canvas.restore()
        }

        shadowList
            .filter { !it.dropShadow }
            .forEach {
                drawInnerShadow(canvas, contentRect, it)
            }
    }

    fun setCornerParams(cornerRadius: Float, cornerSmoothness: Float, extraPadding: Float) {
        this.cornerRadius = cornerRadius
        this.cornerSmoothness = cornerSmoothness
        this.extraPadding = extraPadding
    }

    override fun getAlpha(): Int = alpha

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        this.colorFilter = colorFilter
        invalidateSelf()
    }
}
