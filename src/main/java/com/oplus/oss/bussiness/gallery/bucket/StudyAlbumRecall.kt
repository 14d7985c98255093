/*
 * Recalls every source image not already picked that has at least ocrMinLength trimmed OCR
 * characters, is topic-positive and has no label in studyBlackLabels, with no group match needed.
 */
package com.oplus.oss.bussiness.gallery.bucket

class StudyAlbumRecall(
    private val ocrMinLength: Int,
    private val studyBlackLabels: Set<String>,
    private val enabled: Boolean
) : RecallStrategy {

    override val name = "StudyAlbumRecall"

    override fun recall(source: List<ImageMetaInfo>, alreadyPicked: List<ImageMetaInfo>): List<ImageMetaInfo> {
        if (!isEnabled()) return emptyList()
        val pickedSet = alreadyPicked.toSet()
        // With an empty alreadyPicked, every qualifying source image is returned.
        return source.filter { img ->
            img !in pickedSet &&
            (img.ocr?.trim()?.length ?: 0) >= ocrMinLength &&
            img.isTopicPositive() &&
            !(img.labels?.any { it in studyBlackLabels } == true)
        }
    }

    override fun isEnabled(): Boolean = enabled
}
