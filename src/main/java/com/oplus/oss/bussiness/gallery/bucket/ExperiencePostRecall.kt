/*
 * Recalls unpicked images from source whose trimmed OCR is strictly longer than minLength and that
 * pass any one test: more than 2 OCR keyword matches, more than 2 caption keyword matches, or a
 * label in experienceLabels. The tests run in that order and stop at the first pass; a disabled
 * stage returns an empty list.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * 经验后置补回
 *
 * 补回满足以下任一条件的图片：
 * OCR 关键词匹配 >2、Caption 关键词匹配 >2、或出现经验标签 labels。要求 OCR 去空白后长度大于 [minLength]。
 */
class ExperiencePostRecall(
    private val ocrScorer: KeywordGroupMatcher?,
    private val captionScorer: KeywordGroupMatcher?,
    private val experienceLabels: Set<String>,
    private val minLength: Int,
    private val enabled: Boolean
) : RecallStrategy {
    override val name = "ExperiencePostRecall"
    override fun isEnabled() = enabled

    override fun recall(
        source: List<ImageMetaInfo>,
        alreadyPicked: List<ImageMetaInfo>
    ): List<ImageMetaInfo> {
        if (!isEnabled()) return emptyList()
        val pickedSet = alreadyPicked.toSet()
        return source.filter { image ->
            if (image in pickedSet) return@filter false
            if (image.ocr.trim().length <= minLength) return@filter false
            // A null scorer counts as 0 matches, so its threshold test can never pass.
            val scoreOcr = ocrScorer?.countMatches(image.ocr) ?: 0
            if (scoreOcr > 2) return@filter true
            val scoreCaption = captionScorer?.countMatches(image.caption) ?: 0
            if (scoreCaption > 2) return@filter true
            val labels = image.labels
            labels != null && labels.any { it in experienceLabels }
        }
    }
}
