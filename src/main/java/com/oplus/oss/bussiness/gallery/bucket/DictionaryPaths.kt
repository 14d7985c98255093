package com.oplus.oss.bussiness.gallery.bucket

import com.google.gson.annotations.SerializedName

/**
 * 词典路径配置
 */
data class DictionaryPaths(
    @SerializedName("white_list") val whiteList: String = "gallery/theme/ai_scan_labels_white_list.txt",
    @SerializedName("recall_list") val recallList: String = "gallery/theme/ai_scan_labels_recall_list.txt",
    @SerializedName("study_black_list") val studyBlackList: String = "gallery/theme/ai_scan_labels_study_black_list.txt",
    @SerializedName("ocr_keywords") val ocrKeywords: String = "gallery/theme/ai_scan_keywords_ocr_list.txt",
    @SerializedName("caption_keywords") val captionKeywords: String = "gallery/theme/ai_scan_keywords_caption_list.txt",
    @SerializedName("blacklist_keywords") val blacklistKeywords: String = "gallery/theme/ai_scan_keywords_black_list.txt",
    @SerializedName("experience_ocr_keywords") val experienceOcrKeywords: String = "gallery/theme/ai_scan_keywords_ocr_list.txt",
    @SerializedName("experience_caption_keywords") val experienceCaptionKeywords: String = "gallery/theme/ai_scan_keywords_caption_list.txt",
    @SerializedName("experience_labels") val experienceLabels: String = "gallery/theme/ai_scan_labels_experience_list.txt"
)
