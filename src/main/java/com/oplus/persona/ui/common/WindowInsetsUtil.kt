/*
 * Makes a view keep clear of the system bars by adding their insets to its margins or padding;
 * applyDefaultInsets applies only the bottom inset, as margin. The original padding and margin are
 * captured once, when the listener is set up. Each insets dispatch then adds the current insets to
 * those captured values, so repeated dispatches replace the offset instead of piling it up. The
 * view must have MarginLayoutParams at setup, or setup throws.
 */
package com.oplus.persona.ui.common

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

fun View.applyDefaultInsets() {
    applyInsets(
        view = this,
        applyLeft = false,
        applyTop = false,
        applyRight = false,
        applyBottom = true,
        isApplyMargin = true
    )
}

private fun applyInsets(
    view: View,
    applyLeft: Boolean,
    applyTop: Boolean,
    applyRight: Boolean,
    applyBottom: Boolean,
    isApplyMargin: Boolean
) {
    // Example: bottom margin 16 and navigation bar inset 48 give 64. A later inset of 0 gives 16
    // again, not 64.
    setupInsetsListener(view) { targetView, windowInsets, paddingValue, marginValue ->
        val systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

        val left = if (applyLeft) systemInsets.left else 0
        val top = if (applyTop) systemInsets.top else 0
        val right = if (applyRight) systemInsets.right else 0
        val bottom = if (applyBottom) systemInsets.bottom else 0

        // The cast relies on the layout params still being margin params, as getMarginRect checked
        // at setup.
        val params = targetView.layoutParams as ViewGroup.MarginLayoutParams
        if (isApplyMargin) {
            params.leftMargin = marginValue.left + left
            params.topMargin = marginValue.top + top
            params.rightMargin = marginValue.right + right
            params.bottomMargin = marginValue.bottom + bottom
        } else {
            targetView.setPadding(
                paddingValue.left + left,
                paddingValue.top + top,
                paddingValue.right + right,
                paddingValue.bottom + bottom
            )
        }
        // Reassigning the params requests a new layout, so the margin change takes effect.
        targetView.layoutParams = params
    }
}

private fun setupInsetsListener(
    view: View,
    onInsetsApplied: (View, WindowInsetsCompat, Rect, Rect) -> Unit
) {
    val initialPadding = getPaddingRect(view)
    val initialMargin = getMarginRect(view)

    ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
        onInsetsApplied(v, windowInsets, initialPadding, initialMargin)
        // Returning the insets unconsumed lets child views still receive them.
        windowInsets
    }
    // 如果View已经附加到窗口，则定向请求一次Insets，否则监听附加事件
    requestInsetsWhenAttached(view)
}

private fun requestInsetsWhenAttached(view: View) {
    // An attached view gets its insets now. Otherwise a one-shot listener removes itself on first
    // attach and requests them then.
    if (view.isAttachedToWindow) {
        view.requestApplyInsets()
    } else {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}

private fun getPaddingRect(view: View): Rect {
    return Rect(
        view.paddingLeft,
        view.paddingTop,
        view.paddingRight,
        view.paddingBottom
    )
}

private fun getMarginRect(view: View): Rect {
    return if (view.layoutParams is ViewGroup.MarginLayoutParams) {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
    } else {
        // Thrown during setup, before any listener is installed.
        throw IllegalArgumentException("Invalid view layout params.")
    }
}
