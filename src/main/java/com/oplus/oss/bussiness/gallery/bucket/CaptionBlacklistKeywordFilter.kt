/*
 * Applies the same exemption-then-match flow as the OCR blacklist filter, but to the caption.
 * Images whose labels include all of blacklistKeywords are kept; the rest are kept only if the
 * caption has no match at matchThreshold. A disabled or matcher-less stage returns the input
 * unchanged.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * Caption 黑名单关键词过滤
 *
 * 排除 Caption 中包含黑名单关键词的图片。
 * 若图片 labels 已包含全部 [blacklistKeywords]，则跳过 Caption 黑名单过滤，保留该图片。
 */
class CaptionBlacklistKeywordFilter(
    private val matcher: KeywordGroupMatcher?,
    private val matchThreshold: Int,
    private val enabled: Boolean
) : FilterStage {
    override val name = "CaptionBlacklistKeywordFilter"
    override fun isEnabled() = enabled

    override fun filter(images: List<ImageMetaInfo>): List<ImageMetaInfo> {
        if (!isEnabled() || matcher == null) return images
        return images.filter { image ->
            val labels = image.labels
            if (labels != null && blacklistKeywords.all { it in labels }) return@filter true
            val caption = image.caption
            !matcher.containsMatch(caption, matchThreshold)
        }
    }

    companion object {
        /** 黑名单关键词 */
        val blacklistKeywords = setOf("文件", "文档", "合同")
    }
}
