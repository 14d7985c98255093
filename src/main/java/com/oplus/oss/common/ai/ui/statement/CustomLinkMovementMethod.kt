/*
 * Handles taps on StatementClickableSpan links inside a TextView. A touch-down marks the span
 * under the finger as pressed and remembers it. Up, cancel or outside clears that pressed state.
 * On up, onClick fires only if the release point maps into the span's offsets and lies within the
 * line's drawn bounds. Because this is an object, the remembered span is shared by every TextView
 * that uses it.
 */
package com.oplus.oss.common.ai.ui.statement

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

object CustomLinkMovementMethod: LinkMovementMethod() {
    private const val TAG = "CustomLinkMovementMethod"
    /**
     * Only one span is held as pressed at a time, across all widgets.
     */
    private var clickableSpan: StatementClickableSpan? =null

    private fun actionDown(
        event: MotionEvent,
        widget: TextView,
        buffer: Spannable,
    ) {
        // Converts view coordinates to layout coordinates by subtracting the padding and adding
        // the scroll offset.
        var x = event.x.toInt()
        var y = event.y.toInt()
        x -= widget.totalPaddingLeft
        y -= widget.totalPaddingTop
        x += widget.scrollX
        y += widget.scrollY
        val layout = widget.layout
        val line = layout.getLineForVertical(y)
        val off = layout.getOffsetForHorizontal(line, x.toFloat())
        var links = buffer.getSpans(off, off, StatementClickableSpan::class.java)
        // A new down does not replace a span that is still held from an earlier gesture.
        if ((clickableSpan == null) && links.isNotEmpty()) {
            val link = links[0]
            link.isPressed = true
            widget.invalidate()
            clickableSpan = link
        }
    }

    private fun dealAction(
        event: MotionEvent,
        widget: TextView,
        buffer: Spannable,
    ) {
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN) {
            actionDown(event,widget,buffer)
        } else if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_CANCEL ||
            action == MotionEvent.ACTION_OUTSIDE
        ) {
            if (clickableSpan != null) {
                clickableSpan!!.isPressed = false
                clickableSpan = null
                widget.invalidate()
            }
        }
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        // The pressed state is cleared before the click check on up.
        dealAction(event, widget, buffer)
        var action = event.action
        if (action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.getLayout()
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())
            var links = buffer.getSpans(off, off, StatementClickableSpan::class.java)
            if (links.isNotEmpty()) {
                val link = links[0]
                val spanStart = buffer.getSpanStart(link)
                val spanEnd = buffer.getSpanEnd(link)
                // 手指抬起坐标不在可点击范围内不执行点击事件
                //判断手指抬起坐标是否位于点击坐标之间
                if (off in spanStart..spanEnd && y <= widget.measuredHeight && y >= 0 &&
                    x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)
                ) {
                    link.onClick(widget)
                }
                Selection.removeSelection(buffer)
                // The up event is consumed whenever a span lies under the finger, even if no click
                // fired.
                return true
            }
            Selection.removeSelection(buffer);
        }

        // Events without a span under the finger fall through to LinkMovementMethod.
        return super.onTouchEvent(widget, buffer, event);
    }
}
