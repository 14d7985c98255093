/*
 * Drops images whose trimmed OCR text is shorter than a minimum length, passing the whole list
 * through untouched when the stage is disabled.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * OCR 长度过滤阶段
 * 过滤 OCR 文本长度小于阈值的图片
 */
class OcrContentRecallStrategy(
    private val ocrMinLength: Int,
    private val enabled: Boolean
) : FilterStage {
    override val name: String = "OcrContentRecall"

    override fun filter(images: List<ImageMetaInfo>): List<ImageMetaInfo> {
        if (!isEnabled()) return images
        // Null OCR counts as length 0. With ocrMinLength 3, "  ab " (length 2) is dropped and
        // "abc" is kept.
        return images.filter { img ->
            val len = img.ocr?.trim()?.length ?: 0
            len >= ocrMinLength
        }
    }

    override fun isEnabled(): Boolean = enabled
}
