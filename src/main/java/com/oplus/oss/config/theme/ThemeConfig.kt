package com.oplus.oss.config.theme

import com.google.gson.annotations.SerializedName
import com.oplus.oss.bussiness.gallery.bucket.DictionaryPaths
import com.oplus.oss.bussiness.gallery.bucket.RecallConfig

/**
 * 主题配置数据类
 * 用于解析 theme_config.json 配置文件
 */
data class ThemeConfig(
    /**
     * 配置版本号
     */
    @SerializedName("version")
    val version: Int = 1,

    /**
     * 召回配置
     */
    @SerializedName("recall_config")
    val recallConfig: RecallConfig = RecallConfig(),

    /**
     * 字典路径配置
     */
    @SerializedName("dictionary_paths")
    val dictionaryPaths: DictionaryPaths = DictionaryPaths(),

    /**
     * 是否清空主题表，默认false
     */
    @SerializedName("clearThemeTable")
    val clearThemeTable: Boolean = false ,

    /**
     * 扫描批量大小
     */
    @SerializedName("scanBatch")
    val scanBatch: Int = 500,
)
