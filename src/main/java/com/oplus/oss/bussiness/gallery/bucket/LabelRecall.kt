/*
 * Returns the source images that are not already picked, whose trimmed OCR text has at least
 * ocrMinLength characters, and whose labels hold any recall label. Images with null labels never
 * match, and a disabled strategy returns an empty list.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * 通过标签召回：命中 recallLabels 且 OCR 长度 ≥ ocrMinLength 的图片。
 */
class LabelRecall(
    private val recallLabels: Set<String>,
    private val ocrMinLength: Int,
    private val enabled: Boolean
) : RecallStrategy {

    override val name: String = "LabelRecall"
    override fun isEnabled(): Boolean = enabled

    override fun recall(
        source: List<ImageMetaInfo>,
        alreadyPicked: List<ImageMetaInfo>
    ): List<ImageMetaInfo> {
        if (!isEnabled()) return emptyList()
        // The lookup uses ImageMetaInfo equality, which ignores ocrEmbedding and size.
        val pickedSet = alreadyPicked.toSet()
        return source
            .filter { meta -> meta !in pickedSet }
            .filter { meta ->
                meta.ocr.trim().length >= ocrMinLength &&
                        meta.labels?.any { it in recallLabels } == true
            }
    }
}
