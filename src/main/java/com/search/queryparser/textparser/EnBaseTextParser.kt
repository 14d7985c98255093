/*
 * Parses English text by reading the stream into a string and passing it to the string-based
 * overloads.
 */
package com.search.queryparser.textparser

import android.os.Bundle
import com.search.queryparser.base.IStream
import com.search.queryparser.utils.TextUtils

/**
 * 英文分词器
 */
open class EnBaseTextParser : BaseTextParser() {
    /**
     * Returns null when the stream text is empty; otherwise it passes false and null for the
     * string overload's two extra arguments.
     */
    override fun analyze(stream: IStream?, field: String?, needNormalize: Boolean, extra: Bundle?): TermList? {
        val text = TextUtils.StreamToString(stream)
        return if (TextUtils.isEmpty(text)) {
            null
        } else analyze(text, field, needNormalize, false, null, extra)
    }

    override fun analyzeIndex(stream: IStream?, needNormalize: Boolean, extra: Bundle?): IndexTermList? {
        val text = TextUtils.StreamToString(stream)
        return if (TextUtils.isEmpty(text)) {
            null
        } else analyzeIndex(text, needNormalize, extra)
    }
}
