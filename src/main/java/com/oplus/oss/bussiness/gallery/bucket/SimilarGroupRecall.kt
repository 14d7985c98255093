/*
 * Recalls source images that share a similar-group id with an already-picked image, have enough
 * trimmed OCR text, are topic-positive and carry no label in studyBlackLabels.
 */
package com.oplus.oss.bussiness.gallery.bucket

class SimilarGroupRecall(
    private val ocrMinLength: Int,
    private val studyBlackLabels: Set<String>,
    private val enabled: Boolean
) : RecallStrategy {

    override val name = "SimilarGroupRecall"

    override fun recall(source: List<ImageMetaInfo>, alreadyPicked: List<ImageMetaInfo>): List<ImageMetaInfo> {
        if (!isEnabled() || alreadyPicked.isEmpty()) return emptyList()
        // Null ids and -1 are dropped, so picked images without a real group never pull in others.
        val pickedGroupIds = alreadyPicked.mapNotNull { it.similarGroupId }.filter { it != -1 }.toSet()
        if (pickedGroupIds.isEmpty()) return emptyList()
        // A hash set is used so the exclusion check per image avoids scanning the list.
        val pickedSet = alreadyPicked.toSet()
        // Null OCR counts as length 0 and null labels pass the blacklist check.
        return source.filter { img ->
            img !in pickedSet &&
            (img.ocr?.trim()?.length ?: 0) >= ocrMinLength &&
            img.similarGroupId in pickedGroupIds &&
            img.isTopicPositive() &&
            !(img.labels?.any { it in studyBlackLabels } == true)
        }
    }

    override fun isEnabled(): Boolean = enabled
}
