/*
 * Bundles the tunable thresholds and on/off switches for recall, expansion and filtering into one
 * immutable value with defaults. Callers can change single settings through named arguments or
 * copy(), leaving the rest at the defaults shown.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * Four switches default to false: caption keyword recall, time-window expansion, template-based
 * expansion and the negative-embedding filter; every other switch defaults to true.
 */
data class RecallConfig(
    val ocrFilterLength: Int = 20,
    val ocrMinLength: Int = 50,
    val ocrSimilarityThreshold: Float = 0.75f,
    val minGroupMembers: Int = 2,
    val keywordThreshold: Int = 1,
    val timeWindowMinutes: Long = 5,
    val blacklistKeywordThreshold: Int = 1,
    val captionBlacklistKeywordThreshold: Int = 2,
    val negativeVoteThreshold: Float = 0.5f,
    val negativeVoteCount: Int = 3,
    val negativeMaxSimilarityThreshold: Float = 0.6f,
    val templateSimilarityThreshold: Float = 0.6f,
    val minTemplateMatches: Int = 2,
    val maxTemplatesPerGroup: Int = 5,

    val enableLabelRecall: Boolean = true,
    val enableSimilarGroupRecall: Boolean = true,
    val enableKeywordRecall: Boolean = true,
    val enableCaptionKeywordRecall: Boolean = false,
    val enableOcrContentRecall: Boolean = true,
    val enableStudyAlbumRecall: Boolean = true,
    val enableOcrEmbeddingExpand: Boolean = true,
    val enableTimeWindowExpand: Boolean = false,
    val enableTemplateBasedExpand: Boolean = false,

    val enableBlacklistLabelFilter: Boolean = true,
    val enableBlacklistKeywordFilter: Boolean = true,
    val enableCaptionBlacklistKeywordFilter: Boolean = true,
    val enableNegativeEmbeddingFilter: Boolean = false,

    val enableExperiencePostRecall: Boolean = true
)
