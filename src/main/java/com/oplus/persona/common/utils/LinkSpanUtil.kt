package com.oplus.persona.common.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Makes the given link texts inside a text clickable.
 */
object LinkSpanUtil {

    interface LinkClickCallback {
        fun onClick()
    }

    /**
     * Each links[i] found in text gets a clickable span calling callbacks[i]; links not found are
     * skipped.
     */
    fun buildLinkSpan(
        context: Context,
        text: String,
        links: List<String>,
        callbacks: List<LinkClickCallback>
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        links.forEachIndexed { index, link ->
            val start = text.indexOf(link)
            val callback = callbacks.getOrNull(index)
            if (start < 0 || link.isEmpty() || callback == null) {
                return@forEachIndexed
            }
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    callback.onClick()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }
}
