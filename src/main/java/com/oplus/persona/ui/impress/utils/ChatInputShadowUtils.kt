/*
 * Gives the chat input bar a layered background. applyInputBarShadow wraps the input bar drawable
 * in a ShadowDrawable with rounded corners and sets it as the view's background. In night mode
 * that drawable gets one faint white shadow. In day mode it gets three white shadows, and a
 * separate ShadowBackgroundView with a faint black shadow is inserted behind the input view in its
 * parent. A view tag keeps that extra layer from being added twice.
 */
package com.oplus.persona.ui.impress.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garberex.appcompat.darkmode.COUIDarkModeUtil
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.ext.getDimensionSafe
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.widget.view.ShadowBackgroundView
import com.oplus.persona.ui.impress.widget.view.ShadowDrawable

/**
 * 输入框阴影工具
 */
class ChatInputShadowUtils {
    /**
     * 设置输入框的阴影背景
     */
    fun applyInputBarShadow(context: Context, inputView: View) {
        // The result is nullable; the alpha writes below use safe calls, so a null drawable is
        // still wrapped.
        val drawable = ContextCompat.getDrawable(context, R.drawable.impress_input_bar_bg)
        val shadowDrawable = ShadowDrawable(context, drawable)
        val cornerRadius = context.getDimensionSafe(R.dimen._24dp) ?: 0
        shadowDrawable.setCornerParams(cornerRadius.toFloat(),1.9F, 0F)
        when {
            // Both branches set the same alpha of 250 out of 255; only the shadows differ, and
            // only the day branch adds the separate layer.
            COUIDarkModeUtil.isNightMode(context) -> {
                drawable?.alpha = 250
                applyNightShadow(context, shadowDrawable)
            }
            else -> {
                drawable?.alpha = 250
                applyDayShadow(context, shadowDrawable)
                applyInputShadow(context, inputView)
            }
        }
        inputView.background = shadowDrawable
    }

    /**
     * Adds one shadow whose colour has alpha 2 of 255, so it is barely visible; its radius and
     * inner padding both come from _8dp.
     */
    private fun applyNightShadow(context: Context, shadowDrawable: ShadowDrawable) {
        val cornerRadius = context.getDimensionSafe(R.dimen._24dp) ?: 0
        val shadowDimension = context.getDimensionSafe(R.dimen._8dp) ?: 0
        val shadowRadius = context.getDimensionSafe(R.dimen._8dp) ?: 0
        val color = Color.argb(2, 255, 255, 255)
        shadowDrawable.addShadows(
            ShadowDrawable.ShadowData(
                cornerRadius = cornerRadius,
                shadowRadius = shadowDimension,
                shadowColor = color,
                innerPadding = shadowRadius,
                dropShadow = false
            )
        )
    }

    /**
     * Builds a second ShadowDrawable with no base drawable: a black shadow at alpha 5, _24dp
     * radius, shifted 4 along y, _2dp inner padding.
     */
    private fun applyInputShadow(context: Context, view: View) {
        val shadowDrawable = ShadowDrawable(context)
        val cornerRadius = context.getDimensionSafe(R.dimen._24dp) ?: 0
        val shadowDimension = context.getDimensionSafe(R.dimen._24dp) ?: 0
        val color = Color.argb(5, 0, 0, 0)
        val innerPadding = context.getDimensionSafe(R.dimen._2dp) ?: 0
        shadowDrawable.addShadows(
            ShadowDrawable.ShadowData(
                cornerRadius = cornerRadius,
                shadowRadius = shadowDimension,
                offsetY = 4,
                shadowColor = color,
                innerPadding = innerPadding
            )
        )
        attachShadowLayer(context, view, shadowDrawable)
    }

    /**
     * Adds three opaque white shadows with dropShadow off, all with a _24dp corner radius; they
     * differ in radius, inner padding and offset.
     */
    private fun applyDayShadow(context: Context, shadowDrawable: ShadowDrawable) {
        var cornerRadius = context.getDimensionSafe(R.dimen._24dp) ?: 0
        val shadowRadius = context.getDimensionSafe(R.dimen._8dp) ?: 0
        var shadowDimension = context.getDimensionSafe(R.dimen._5dp) ?: 0
        val color = Color.argb(255, 255, 255, 255)
        val shadow1 = ShadowDrawable.ShadowData(
            cornerRadius = cornerRadius,
            shadowRadius = shadowRadius,
            offsetY = 4,
            shadowColor = color,
            dropShadow = false,
            innerPadding = shadowDimension
        )
        cornerRadius = context.getDimensionSafe(R.dimen._24dp) ?: 0
        shadowDimension = context.getDimensionSafe(R.dimen._5dp) ?: 0
        val innerShadow = context.getDimensionSafe(R.dimen._3dp) ?: 0
        val color1 = Color.argb(255, 255, 255, 255)
        // Shifted -5 along y, opposite the first shadow's +4, with a _5dp radius and _3dp padding.
        val shadow2 = ShadowDrawable.ShadowData(
            cornerRadius = cornerRadius,
            shadowRadius = shadowDimension,
            offsetY = -5,
            shadowColor = color1,
            dropShadow = false,
            innerPadding = innerShadow
        )
        cornerRadius = context.getDimensionSafe(R.dimen._24dp) ?: 0
        shadowDimension = context.getDimensionSafe(R.dimen._8dp) ?: 0
        val shadowRadius1 = context.getDimensionSafe(R.dimen._5dp) ?: 0
        val color2 = Color.argb(255, 255, 255, 255)
        val shadow3 = ShadowDrawable.ShadowData(
            cornerRadius = cornerRadius,
            shadowRadius = shadowDimension,
            offsetX = 2,
            shadowColor = color2,
            dropShadow = false,
            innerPadding = shadowRadius1
        )
        shadowDrawable.addShadows(shadow1, shadow2, shadow3)
    }

    /**
     * Returns the inserted layer, or null when the view is already a tagged host or has no
     * ViewGroup parent; the caller ignores the result.
     */
    private fun attachShadowLayer(context: Context, view: View, drawable: Drawable): View? {
        PsnLog.i(TAG, "attachShadowLayer")
        val hasShadow = view.getTag(R.integer.aichat_widget_shadow_host)
        if (hasShadow == true) {
            PsnLog.i(TAG, "has tag")
            return null
        }
        // Only a stored Boolean true skips the work. The tag is written before the parent check,
        // so a view that has no parent now is also skipped on later calls.
        view.setTag(R.integer.aichat_widget_shadow_host, true)
        val parentView = view.parent as? ViewGroup
        if (parentView == null) {
            PsnLog.i(TAG, "parentView == null")
            return null
        }
        val index = parentView.indexOfChild(view)
        val layoutParams = createShadowLayoutParams(view)
        val shadowLayer = ShadowBackgroundView(context)
        shadowLayer.layoutParams = layoutParams
        shadowLayer.background = drawable
        shadowLayer.id = View.generateViewId()
        shadowLayer.setTag(R.integer.aichat_widget_shadow_layer_tag, 0)
        // Inserting at the input view's own index moves the input view one slot later, so the
        // layer comes first in child order and is drawn beneath it by default.
        parentView.addView(shadowLayer, index)
        return shadowLayer
    }

    /**
     * MATCH_CONSTRAINT on both axes, with all four edges tied to the input view's id, makes the
     * layer span the input view's bounds. This needs a ConstraintLayout parent and a view that has
     * an id.
     */
    private fun createShadowLayoutParams(view: View): ConstraintLayout.LayoutParams {
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        )
        layoutParams.topToTop = view.id
        layoutParams.bottomToBottom = view.id
        layoutParams.startToStart = view.id
        layoutParams.endToEnd = view.id
        layoutParams.constrainedHeight = true
        layoutParams.constrainedWidth = true
        return layoutParams
    }

    companion object {
        private const val TAG = "ChatInputShadowUtils"
    }
}
