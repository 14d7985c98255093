package com.oplus.oss.common.ai.util.htmlparse

import android.text.Html
import android.text.Spanned

object HtmlConverter {
    /** Parses the statement html into styled text; flags as for [Html.fromHtml]. */
    @JvmStatic
    fun fromHtml(source: String, flags: Int): Spanned = Html.fromHtml(source, flags)
}
