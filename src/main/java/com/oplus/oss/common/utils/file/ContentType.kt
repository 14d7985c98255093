package com.oplus.oss.common.utils.file

/**
 * Kind of a [FileContentItem]; [value] is what goes into the "fileType" extra of an asset.
 */
enum class ContentType(val value: Int) {
    TEXT(0),
    IMAGE(1),
    NULL_TEXT(2)
}
