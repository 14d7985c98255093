/*
 * Expands a selection by recalling source images whose OCR embedding lies close to the average
 * embedding of well-populated similar-image groups among the picked images. Picked images are
 * grouped by similarGroupId, and only groups with at least minGroupMembers members become seeds.
 * Each seed's non-blank members are averaged into one vector, and a source image qualifies if it
 * carries no blacklisted label and its cosine similarity to any group average reaches the
 * threshold.
 */
package com.oplus.oss.bussiness.gallery.bucket

import com.oplus.oss.enginecore.storageengine.utils.VectorUtils

/**
 * OCR Embedding 扩展召回阶段
 * 根据已选图片的 OCR Embedding 相似度，从剩余图片中召回
 */
class OcrEmbeddingExpandStrategy(
    private val ocrSimilarityThreshold: Float,
    private val minGroupMembers: Int,
    private val studyBlackLabels: Set<String>,
    private val enabled: Boolean,
    private val minLength: Int
) : RecallStage {
    override val name: String = "OcrEmbeddingExpand"

    override fun isEnabled(): Boolean = enabled

    override fun recall(
        source: List<ImageMetaInfo>,
        picked: List<ImageMetaInfo>
    ): List<ImageMetaInfo> {
        // The length test is strict, so with minLength 5 an image needs at least 6 OCR characters.
        val eligibleSource = source.filter { it.ocr.length > minLength }
        if (!isEnabled() || picked.isEmpty() || eligibleSource.isEmpty()) return emptyList()

        // 按相似组ID分组，筛选成员数 >= minGroupMembers 的组
        val seedGroups = picked
            .mapNotNull { img -> img.similarGroupId?.takeIf { it != -1 }?.let { id -> id to img } }
            .groupBy({ it.first }, { it.second })
            .filterValues { it.size >= minGroupMembers }
        // Images without a group or with id -1 never seed; with minGroupMembers 3, a group of two
        // picked images is ignored.
        if (seedGroups.isEmpty()) return emptyList()

        // 计算每组的平均 Embedding
        val groupAvg = seedGroups.mapNotNull { (groupId, members) ->
            val validEmbeddings = members
                .filter { (it.ocr?.trim()?.isNotEmpty() ?: false) }
                .mapNotNull { it.ocrEmbedding }
            // Only members with non-blank OCR and a present embedding contribute, and a group left
            // with none is dropped.
            if (validEmbeddings.isEmpty()) null
            else {
                val avg = averageVectors(validEmbeddings)
                // A null average, caused by mismatched vector sizes, also drops the group.
                if (avg != null) groupId to avg else null
            }
        }.toMap()
        if (groupAvg.isEmpty()) return emptyList()

        // 从 source 中筛选匹配项
        return eligibleSource.filter { img ->
            val binHit = img.labels?.any { label -> label in studyBlackLabels } == true
            // The label blacklist is checked before any similarity is computed.
            if (binHit) return@filter false
            val embedding = img.ocrEmbedding ?: return@filter false
            // Matching a single group average is enough to be recalled.
            groupAvg.any { (_, avg) ->
                VectorUtils.cosineSimilarity(embedding, avg) >= ocrSimilarityThreshold
            }
        }
    }

    /**
     * Computes an element-wise mean, for example [1,2] and [3,4] give [2,3]; it returns null if
     * the vector lengths differ.
     */
    private fun averageVectors(vectors: List<FloatArray>): FloatArray? {
        if (vectors.isEmpty()) return null
        val dim = vectors[0].size
        if (vectors.any { it.size != dim }) return null
        val res = FloatArray(dim)
        for (v in vectors) for (i in 0 until dim) res[i] += v[i]
        for (i in 0 until dim) res[i] /= vectors.size
        return res
    }
}
