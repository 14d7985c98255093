/*
 * Recalls images from source that earlier stages did not pick. Each image must pass these checks
 * in order: trimmed OCR length of at least minLength, a non-empty caption that the matcher matches
 * at matchThreshold, and no label in blacklistLabels. Only the newly recalled images are returned,
 * or an empty list when the stage is disabled or has no matcher.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * Caption 关键词补回
 *
 * 在 [alreadyPicked] 之外，从 source 中召回满足：OCR 去空白后长度不小于 [minLength]、Caption 关键词匹配、
 * 且未命中黑名单标签的图片。
 */
class CaptionKeywordRecall(
    private val matcher: KeywordGroupMatcher?,
    private val matchThreshold: Int,
    private val minLength: Int,
    private val blacklistLabels: Set<String>,
    private val enabled: Boolean
) : RecallStrategy {
    override val name = "CaptionKeywordRecall"
    override fun isEnabled() = enabled

    override fun recall(
        source: List<ImageMetaInfo>,
        alreadyPicked: List<ImageMetaInfo>
    ): List<ImageMetaInfo> {
        if (!isEnabled() || matcher == null) return emptyList()
        val pickedSet = alreadyPicked.toSet()
        return source.filter { image ->
            if (image in pickedSet) return@filter false
            val trimmed = image.ocr?.trim() ?: ""
            val trimmedLength = trimmed.length
            // Example: with minLength 5, OCR "  abcd " trims to length 4 and the image is rejected
            // before the caption is examined.
            if (trimmedLength < minLength) return@filter false
            val caption = image.caption ?: ""
            if (caption.isEmpty()) return@filter false
            if (!matcher.containsMatch(caption, matchThreshold)) return@filter false
            val labels = image.labels
            if (labels != null && labels.any { it in blacklistLabels }) return@filter false
            true
        }
    }
}
