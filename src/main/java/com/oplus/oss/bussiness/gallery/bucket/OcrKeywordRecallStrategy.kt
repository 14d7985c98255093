/*
 * Recalls source images that are not already picked, have enough trimmed OCR text, match the
 * keyword matcher at the given threshold and carry no blacklisted label. It returns nothing when
 * disabled or when no matcher is supplied. Checks run from cheapest to costliest, so the matcher
 * only sees images that pass the length test.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * OCR 关键词召回策略
 * 使用关键词匹配召回图片
 */
class OcrKeywordRecallStrategy(
    private val matcher: KeywordGroupMatcher?,
    private val matchThreshold: Int,
    private val minLength: Int,
    private val keywordBlacklistLabels: Set<String>,
    private val enabled: Boolean
) : RecallStrategy {

    override val name: String = "OcrKeywordRecall"

    override fun recall(
        source: List<ImageMetaInfo>,
        alreadyPicked: List<ImageMetaInfo>
    ): List<ImageMetaInfo> {
        if (!isEnabled() || matcher == null) return emptyList()

        val pickedSet = alreadyPicked.toSet()  // 转 Set 加速查找

        return source.filter { img ->
            if (img in pickedSet) return@filter false
            // The minimum length applies to the trimmed text, but the matcher below receives the
            // untrimmed text.
            val len = img.ocr?.trim()?.length ?: 0
            if (len < minLength) return@filter false
            val ocr = img.ocr ?: ""
            if (!matcher.containsMatch(ocr, matchThreshold)) return@filter false
            // Any single blacklisted label excludes the image even after a keyword match.
            val binHit = img.labels?.any { label -> label in keywordBlacklistLabels } == true
            if (binHit) return@filter false
            true
        }
    }

    override fun isEnabled(): Boolean = enabled
}
