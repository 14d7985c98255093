package com.oplus.oss.bussiness.gallery.bucket

/**
 * 自动机缓存数据
 */
data class CachedAutomatonData(
    val version: Int = 1,
    val configVersion: Int = 1,
    val filePath: String = "",
    val automatonType: String = "",
    val serializedData: Any? = null
)
