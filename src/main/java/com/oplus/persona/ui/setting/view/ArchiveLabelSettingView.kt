/*
 * A text view that draws its own outline: border color, corner radius and border width come from
 * the ArchiveLabelSettingView attributes, with defaults of gray, 12dp and 1dp. These values are
 * turned into a GradientDrawable with a transparent fill that replaces the background. Each setter
 * stores its value and rebuilds the drawable, so the outline reflects the latest values. At
 * construction the attributes are read first, then the default padding and the background are
 * applied.
 */
package com.oplus.persona.ui.setting.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import com.garberex.appcompat.textview.COUITextView
import com.oplus.persona.aiengine.R

class ArchiveLabelSettingView(context: Context, attrs: AttributeSet?) :
    COUITextView(context, attrs) {
    /**
     * These initial values are overwritten in init, because readAttributes supplies its own
     * defaults; the 0f radius and width never reach the drawable.
     */
    private var borderColor = Color.GRAY // 默认边框颜色
    private var cornerRadius = 0f // 默认圆角半径
    private var borderWidth = 0f // 默认边框宽度

    // 将 dp 转换为 px
    private fun dpToPx(dp: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    // 读取自定义属性
    private fun readAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.ArchiveLabelSettingView,
            defStyleAttr,
            0
        )
        try {
            // 从属性中获取边框颜色、圆角半径和边框宽度
            borderColor = typedArray.getColor(R.styleable.ArchiveLabelSettingView_borderColor, Color.GRAY)
            // getDimension returns pixels, so the fallback is converted from dp as well; for
            // example 12dp at a density of 3 gives 36px.
            cornerRadius = typedArray.getDimension(R.styleable.ArchiveLabelSettingView_cornerRadius, dpToPx(dp = 12f))
            borderWidth = typedArray.getDimension(R.styleable.ArchiveLabelSettingView_borderWidth, dpToPx(dp = 1f))
        } finally {
            // 释放 TypedArray
            typedArray.recycle()
        }
    }

    /**
     * This block sits after the field initializers, so the fields exist; attributes must be read
     * before init(), since updateBackground uses them.
     */
    init {
        // 读取自定义属性
        readAttributes(attrs, 0)
        // 初始化视图
        init()
    }

    private fun init() {
        // 未设置水平内边距时，设置默认内边距并居中文本
        if (paddingLeft == 0 && paddingRight == 0) {
            setPadding(dpToPx(5f).toInt(), dpToPx(5f).toInt(), dpToPx(5f).toInt(), dpToPx(5f).toInt())
            gravity = Gravity.CENTER
        }
        updateBackground()
    }

    // 更新背景
    private fun updateBackground() {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = cornerRadius
        // The stroke width is truncated to whole pixels, for example 2.75px becomes 2px.
        drawable.setStroke(borderWidth.toInt(), borderColor)
        drawable.setColor(Color.TRANSPARENT)
        // 动态设置背景
        background = drawable
    }

    // 设置边框颜色的方法
    fun setBorderColor(color: Int) {
        borderColor = color
        updateBackground()
    }

    // 设置边框宽度的方法
    fun setBorderWidth(width: Float) {
        borderWidth = width
        updateBackground()
    }

    // 设置圆角半径的方法
    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        updateBackground()
    }

    companion object
}
