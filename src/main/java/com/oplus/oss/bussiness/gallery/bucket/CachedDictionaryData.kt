package com.oplus.oss.bussiness.gallery.bucket

/**
 * 词典缓存数据
 */
data class CachedDictionaryData(
    val version: Int = 1,
    val configVersion: Int = 1,
    val filePath: String = "",
    val labels: List<String>? = null,
    val keywordGroups: List<List<String>>? = null
)
