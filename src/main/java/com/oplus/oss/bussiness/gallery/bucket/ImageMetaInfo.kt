/*
 * Holds one image's ids, text fields, labels, topic marker and similar-group id, plus an OCR
 * embedding that can be set after construction. Equality and hashing are written by hand over the
 * same ten fields, so two instances that differ only in ocrEmbedding or size are equal and hash
 * alike, which matters when LabelRecall puts images in a set.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * 图像元数据
 */
class ImageMetaInfo(
    val docId: Long,
    val mediaId: Long,
    val location: String,
    val caption: String,
    val labels: List<String>?,
    val timeStamp: Long,
    val data: String,
    val ocr: String,
    val topicName: String?,   // 以 | 分隔; 首段: 1 正例，未提取为 "-1"
    val similarGroupId: Int?,
    var ocrEmbedding: FloatArray? = null,
    val size: Int,
) {
    /**
     * ocrEmbedding and size are not compared here, and any field added to this check must also go
     * into hashCode so that equal objects keep equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageMetaInfo) return false

        if (docId != other.docId) return false
        if (mediaId != other.mediaId) return false
        if (location != other.location) return false
        if (caption != other.caption) return false
        if (labels != other.labels) return false
        if (timeStamp != other.timeStamp) return false
        if (data != other.data) return false
        if (ocr != other.ocr) return false
        if (topicName != other.topicName) return false
        if (similarGroupId != other.similarGroupId) return false

        return true
    }

    // 正例
    fun isTopicPositive(): Boolean {
        // A null topicName makes the chain null, and the plain let then compares null with "1",
        // giving false; for example "1|x" gives true and "0|x" gives false.
        return topicName?.split('|')?.firstOrNull().let { it == "1" }
    }

    // Topic 未提取判定
    fun isTopicValid(): Boolean {
        // A null topicName falls through to false by the elvis, a first segment of "-1" also gives
        // false, and any other first segment gives true.
        return topicName?.split('|')?.firstOrNull()?.let { it != "-1" } ?: false
    }

    override fun hashCode(): Int {
        var result = docId.hashCode()
        result = 31 * result + mediaId.hashCode()
        result = 31 * result + location.hashCode()
        result = 31 * result + caption.hashCode()
        result = 31 * result + (labels?.hashCode() ?: 0)
        result = 31 * result + timeStamp.hashCode()
        result = 31 * result + data.hashCode()
        result = 31 * result + ocr.hashCode()
        result = 31 * result + (topicName?.hashCode() ?: 0)
        result = 31 * result + (similarGroupId ?: 0)
        return result
    }

    override fun toString(): String {
        return "ImageMetaInfo(docId=$docId, mediaId=$mediaId, location=$location, " +
                "caption=$caption, labels=$labels, timeStamp=$timeStamp, " +
                "data=$data, ocr=$ocr, topicName=$topicName, " +
                "similarGroupId=$similarGroupId, ocrEmbedding=${ocrEmbedding?.contentToString()}, " +
                "size=$size)"
    }
}
