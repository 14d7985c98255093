/*
 * Holds per-image OCR data: the bitmap's size captured at construction, tags, text, timing fields
 * and a numeric state. A bitmap gives state 1, and a null one gives 0 with zero size; isValid is
 * true only for state 5.
 */
package com.oplus.oss.common.utils.image

import android.graphics.Bitmap

class OcrResult(bitmap: Bitmap?) {

    val isValid: Boolean
        get() = state == 5
    var tags: List<String> = ArrayList()
    var text: String? = null
    val width: Int
    val height: Int
    var state: Int
    var startMillis: Long = 0
    var endMillis: Long = 0

    init {
        if (bitmap != null) {
            width = bitmap.width
            height = bitmap.height
            state = 1
        } else {
            width = 0
            height = 0
            state = 0
        }
    }

    override fun toString(): String {
        return "isValid: $isValid, tags:${tags.joinToString(",")}, ocr: $text}"
    }

    companion object
}
