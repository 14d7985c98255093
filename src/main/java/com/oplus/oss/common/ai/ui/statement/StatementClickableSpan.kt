package com.oplus.oss.common.ai.ui.statement

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A link in statement text: drawn in the theme's accent colour without underline, dimmed while
 * [isPressed] (set by [CustomLinkMovementMethod]).
 */
open class StatementClickableSpan(private val context: Context) : ClickableSpan() {
    var isPressed = false

    override fun onClick(widget: View) {
    }

    override fun updateDrawState(ds: TextPaint) {
        val typedArray = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
        val color = typedArray.getColor(0, ds.linkColor)
        typedArray.recycle()
        ds.color = if (isPressed) color and 0x00FFFFFF or 0x80000000.toInt() else color
        ds.isUnderlineText = false
    }
}
