package com.oplus.oss.common.utils.file

import android.os.Bundle

/**
 * 各类文件内容抽取后的通用数据结构。
 *
 * @property type 内容类型（文本或图片）
 * @property text 真实文本内容（仅 [ContentType.TEXT] 有值）
 * @property extra 额外信息（文本时为空，图片时包含文件路径元数据）
 */
data class FileContentItem(
    val type: ContentType,
    var text: String,
    val extra: Bundle? = null
)
