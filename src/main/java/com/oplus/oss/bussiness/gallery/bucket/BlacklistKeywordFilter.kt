/*
 * Keeps images whose OCR text does not match the blacklist matcher at matchThreshold; an image
 * whose labels contain all of blacklistKeywords is kept without any OCR check. When the stage is
 * disabled or has no matcher, the input list is returned unchanged.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * 黑名单关键词过滤
 *
 * 排除 OCR 中包含黑名单关键词的图片。
 * 若图片 labels 已包含全部 [blacklistKeywords]，则跳过 OCR 黑名单过滤，保留该图片。
 */
class BlacklistKeywordFilter(
    private val matcher: KeywordGroupMatcher?,
    private val matchThreshold: Int,
    private val enabled: Boolean
) : FilterStage {
    override val name = "BlacklistKeywordFilter"
    override fun isEnabled() = enabled

    override fun filter(images: List<ImageMetaInfo>): List<ImageMetaInfo> {
        if (!isEnabled() || matcher == null) return images
        return images.filter { image ->
            val labels = image.labels
            if (labels != null && blacklistKeywords.all { it in labels }) return@filter true
            // Null OCR is checked as an empty string, so such images are kept unless the matcher
            // matches empty text.
            val ocr = image.ocr ?: ""
            !matcher.containsMatch(ocr, matchThreshold)
        }
    }

    companion object {
        /** 黑名单关键词 */
        val blacklistKeywords = setOf("文件", "文档", "合同")
    }
}
