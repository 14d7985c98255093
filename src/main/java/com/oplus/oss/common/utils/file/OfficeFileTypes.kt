/*
 * Suffixes, with the leading dot, that make isSupported true.
 */
package com.oplus.oss.common.utils.file

/**
 * Office 文档（doc/docx/ppt/pptx）的支持后缀集合。
 */
object OfficeFileTypes {
    val suffixes: List<String> = listOf(
        ".doc",
        ".docx",
        ".ppt",
        ".pptx"
    )
}
