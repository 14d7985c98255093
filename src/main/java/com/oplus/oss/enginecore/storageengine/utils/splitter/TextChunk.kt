package com.oplus.oss.enginecore.storageengine.utils.splitter

import android.os.Bundle
import com.oplus.oss.common.utils.file.ContentType

/**
 * 文本块，表示一段文本及其位置信息。
 *
 * @property text 文本内容
 * @property startIndex 文本在原字符串中的起始位置
 * @property endIndex 文本在原字符串中的结束位置
 * @property type 文本内容类型
 */
data class TextChunk(
    val text: String,
    var startIndex: Int,
    var endIndex: Int,
    var type: ContentType = ContentType.TEXT,
    var extras: Bundle? = null
) {
    /**
     * 判断文本块有效性
     *
     */
    fun isNonEmpty(): Boolean {
        return this.startIndex < this.endIndex
    }
}
