/*
 * Adds images taken near topic-positive picked images whose OCR text is close in meaning to
 * theirs. Source images need OCR text longer than ocrMinLength; each must fall inside a picked
 * image's time window, carry no black label, and have cosine similarity above the threshold to at
 * least one picked embedding.
 */
package com.oplus.oss.bussiness.gallery.bucket

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.utils.VectorUtils

class TimeWindowExpandRecall(
    private val timeWindowMinutes: Long,
    private val studyBlackLabels: Set<String>,
    private val enabled: Boolean,
    private val ocrMinLength: Int
) : RecallStage {
    override val name: String = "TimeWindowExpand"

    override fun isEnabled(): Boolean = enabled

    override fun recall(source: List<ImageMetaInfo>, picked: List<ImageMetaInfo>): List<ImageMetaInfo> {
        // The length check is strict: with ocrMinLength 5, a 5-character OCR text is excluded.
        val filtered = source.filter { it.ocr.length > ocrMinLength }
        if (!isEnabled() || picked.isEmpty() || filtered.isEmpty()) {
            return emptyList()
        }

        // Only picked images that report isTopicPositive() supply both the time windows and the
        // reference embeddings.
        val studyAlbumImages = picked.filter { it.isTopicPositive() }
        if (studyAlbumImages.isEmpty()) return emptyList()

        // For example, 30 minutes gives 1,800,000 ms, so an image at 10,000,000 ms opens the
        // inclusive window 8,200,000 to 11,800,000.
        val windowMs = timeWindowMinutes * 60 * 1000

        val timeWindows = studyAlbumImages.map { img ->
            val t = img.timeStamp
            (t - windowMs) to (t + windowMs)
        }

        // Windows still come from every topic-positive image, even from those without an
        // embedding.
        val studyEmbeddings = studyAlbumImages.mapNotNull { it.ocrEmbedding }
        if (studyEmbeddings.isEmpty()) {
            DmpLog.debug("RecallStrategies", "[TimeWindowExpand] no valid embeddings in studyAlbumImages")
            return emptyList()
        }

        val result = mutableListOf<ImageMetaInfo>()

        filtered.forEach { img ->
            val inTimeWindow = timeWindows.any { (start, end) ->
                img.timeStamp in start..end
            }
            if (!inTimeWindow) return@forEach

            // Images with null labels count as having no black label and pass on.
            val hasBlackLabel = img.labels?.any { it in studyBlackLabels } == true
            if (hasBlackLabel) return@forEach

            val imgEmb = img.ocrEmbedding
            if (imgEmb == null) return@forEach

            if (studyEmbeddings.isEmpty()) return@forEach

            // The comparison is strict and stops at the first reference embedding above the
            // threshold.
            val isTopicRelated = studyEmbeddings.any { studyEmb ->
                VectorUtils.cosineSimilarity(imgEmb, studyEmb) > THRESHOLD_SIMILARITY
            }
            if (isTopicRelated) {
                result.add(img)
            }
        }

        return result
    }

    companion object {
        private const val THRESHOLD_SIMILARITY = 0.6
    }
}
