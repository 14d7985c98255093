/*
 * Recalls extra images by similarity to templates drawn from the already picked images. A picked
 * image becomes a template when its topic is positive and its OCR text and caption together hit
 * the keyword matchers more than twice; templates are grouped by their first matching keyword
 * group, keeping at most maxPerGroup per group, highest match count first. Their OCR embeddings
 * then act as references, and a source image whose OCR text is longer than minTextLength is
 * recalled when its embedding beats similarityThreshold against enough of them. Any stage that
 * comes up empty ends recall with an empty list.
 */
package com.oplus.oss.bussiness.gallery.bucket

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.utils.VectorUtils

/**
 * 基于模板的相似图召回策略
 *
 * 找到包含特定主题关键词的图片作为模板，
 * 然后在其他图片中找 OCR 向量与模板相似的图。
 *
 * @property primaryMatcher    主匹配器（匹配 OCR 文本）
 * @property secondaryMatcher  次匹配器（匹配 caption）
 * @property similarityThreshold 相似度阈值
 * @property passedSimCount         最少命中数
 */
class TemplateExpandStrategy(
    private val primaryMatcher: KeywordGroupMatcher?,
    private val secondaryMatcher: KeywordGroupMatcher?,
    private val maxKeywordIds: Int,
    private val similarityThreshold: Float,
    private val passedSimCount: Int,
    private val maxPerGroup: Int,
    private val minTextLength: Int
) : RecallStage {

    private val strategyName = "TemplateBasedExpand"
    /**
     * Always true, so the isEnabled check in recall never rejects on its own.
     */
    override fun isEnabled(): Boolean {
        return true
    }

    override val name: String get() = strategyName

    override fun recall(source: List<ImageMetaInfo>, picked: List<ImageMetaInfo>): List<ImageMetaInfo> {
        // Strict test: OCR text of exactly minTextLength characters is not a candidate.
        val candidates = source.filter { it.ocr.length > minTextLength }
        if (!isEnabled() || picked.isEmpty() || candidates.isEmpty()) {
            return emptyList()
        }
        // Local copies let the nullable matchers be smart-cast; if either is missing no recall is
        // attempted.
        val finalPrimaryMatcher = primaryMatcher
        val finalSecondaryMatcher = secondaryMatcher
        if (finalPrimaryMatcher == null || finalSecondaryMatcher == null) {
            DmpLog.debug("RecallStrategies", "[$strategyName] keyword matchers not available")
            return emptyList()
        }

        // 1. 查找模板图片
        val templateImages = findTemplateImages(picked)
        if (templateImages.isEmpty()) {
            DmpLog.debug("RecallStrategies", "[$strategyName] no template images found")
            return emptyList()
        }

        // 2. 分组模板
        val groupedTemplates = groupTemplatesByKey(templateImages)
        if (groupedTemplates.isEmpty()) {
            DmpLog.debug("RecallStrategies", "[$strategyName] no grouped templates found")
            return emptyList()
        }

        // 3. 获取模版组向量
        val templateVectors = loadGroupVectors(groupedTemplates)
        if (templateVectors.isEmpty()) {
            DmpLog.debug("RecallStrategies", "[$strategyName] no template vectors loaded")
            return emptyList()
        }

        // 4. 在候选中使用向量比较匹配模板
        val matchedImages = filterBySimilarity(candidates, templateVectors)

        DmpLog.debug(
            "RecallStrategies",
            "[$strategyName] expanded ${matchedImages.size} images from ${source.size} candidates"
        )

        return matchedImages
    }

    private  fun findTemplateImages(
        images: List<ImageMetaInfo>
    ): List<TemplateImage> {
        return images.mapNotNull { image ->
            if (!image.isTopicPositive()) return@mapNotNull null

            val ocr = image.ocr ?: ""
            val caption = image.caption ?: ""

            val ocrMatches = primaryMatcher?.countMatches(ocr) ?: 0
            val captionMatches = secondaryMatcher?.countMatches(caption) ?: 0

            val matchCount = ocrMatches + captionMatches
            // At least three keyword hits are needed in total, e.g. two in the OCR text plus one
            // in the caption.
            if (matchCount <= 2) return@mapNotNull null

            val matchedGroups = primaryMatcher?.findMatchingGroups(ocr, maxKeywordIds) ?: emptyList()
            val captionMatchedGroups = secondaryMatcher?.findMatchingGroups(caption, maxKeywordIds) ?: emptyList()

            // An OCR group wins over a caption group; an image with enough hits but no matching
            // group is still dropped.
            val groupKey = matchedGroups.firstOrNull() ?: captionMatchedGroups.firstOrNull() ?: return@mapNotNull null

            TemplateImage(
                image = image,
                groupKey = groupKey,
                matchCount = matchCount
            )
        }
    }

    private fun groupTemplatesByKey(templates: List<TemplateImage>): Map<Int, List<ImageMetaInfo>> {
        val groupMap = templates.groupBy { it.groupKey }
        // Example: a group whose templates have match counts 7, 3 and 4 keeps those with 7 and 4
        // when maxPerGroup is 2.
        val limitedGroups = groupMap.mapValues { (_, list) ->
            list.sortedByDescending { it.matchCount }.take(maxPerGroup).map { it.image }
        }.filterValues { it.isNotEmpty() }

        DmpLog.debug("RecallStrategies", "[$strategyName] grouped ${templates.size} templates into ${limitedGroups.size} groups")
        return limitedGroups
    }

    private fun loadGroupVectors(groupedTemplates: Map<Int, List<ImageMetaInfo>>): Map<Int, List<FloatArray>> {
        val groupVectors = mutableMapOf<Int, List<FloatArray>>()
        for ((groupKey, images) in groupedTemplates) {
            // Templates without an OCR embedding add nothing, and a group left with none is
            // omitted.
            val vectors = images.mapNotNull { it.ocrEmbedding }
            if (vectors.isNotEmpty()) {
                groupVectors[groupKey] = vectors
            }
        }
        DmpLog.debug("RecallStrategies", "[$strategyName] loaded vectors for ${groupVectors.size} groups")
        return groupVectors
    }

    private fun filterBySimilarity(
        candidates: List<ImageMetaInfo>,
        templateVectors: Map<Int, List<FloatArray>>
    ): List<ImageMetaInfo> {
        return if (templateVectors.isEmpty()) {
            emptyList()
        } else {
            // Hits are counted over the templates of all groups together, not per group, and
            // similarity must strictly exceed the threshold. Example: threshold 0.8 and
            // passedSimCount 2; a candidate scoring 0.9 and 0.85 against two templates is
            // recalled, while 0.9 and 0.8 gives one hit and it is not. Candidates without an
            // embedding are never recalled.
            candidates.filter { image ->
                val textVec = image.ocrEmbedding ?: return@filter false

                // 统计所有组中与该图相似度超过阈值的模板向量个数
                var duplicateCount = 0
                for ((_, vectors) in templateVectors) {
                    for (templateVec in vectors) {
                        val cosineSim = VectorUtils.cosineSimilarity(textVec, templateVec)
                        if (cosineSim > similarityThreshold) {
                            duplicateCount++
                        }
                    }
                }

                // 命中次数达到阈值则召回
                duplicateCount >= passedSimCount
            }
        }
    }

    /**
     * 模板图片数据类（单张图片）
     */
    private data class TemplateImage(
        val image: ImageMetaInfo,
        val groupKey: Int,
        val matchCount: Int
    )
}
