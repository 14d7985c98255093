/*
 * Loads the gallery theme configuration from a JSON asset and turns it into a ThemeConfig through
 * Gson. Callers reach one shared instance via getInstance, which is created lazily under a lock on
 * first use. getGalleryThemeConfig then passes the fixed directory and file name to the private
 * loader. The loader reads the file and returns null when the text is missing or empty, or when
 * parsing yields null; otherwise it logs the version and returns the object. Nothing is cached, so
 * every call reads and parses the asset again.
 */
package com.oplus.oss.config.theme

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.JsonFileReader
import kotlin.LazyThreadSafetyMode

/**
 * 主题配置解析器工具类
 * 用于从 assets 目录下解析主题配置文件
 */
class ThemeConfigParser {

    companion object {
        private const val TAG = "ThemeConfigParser"

        /**
         * 主题配置文件路径目录
         */
        private const val THEME_CONFIG_PATH = "gallery/theme/"

        /**
         * 主题配置文件名
         */
        private const val THEME_CONFIG_FILE_NAME = "theme_config.json"

        /**
         * 单例实例
         */
        private val sInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ThemeConfigParser()
        }

        /**
         * 获取单例实例
         */
        fun getInstance(): ThemeConfigParser {
            return sInstance
        }
    }

    /**
     * 从指定路径的 assets 目录读取主题配置文件
     * @param themConfigPath 配置文件所在路径
     * @param themeConfigName 配置文件名
     * @return ThemeConfig 对象，解析失败返回 null
     */
    private fun loadThemeConfigFromAssets(themConfigPath: String, themeConfigName: String): ThemeConfig? {
        val jsonString = JsonFileReader.readAssetFileAtPath(
            themeConfigName,
            themConfigPath
        )

        // Missing or empty text ends here with null, so the caller, not this method, has to fall
        // back to defaults.
        if (jsonString.isNullOrEmpty()) {
            DmpLog.debug(
                TAG,
                "ThemeConfig file not found or empty, using default config"
            )
            return null
        }

        // 使用 GsonHelper 解析 JSON
        val config = GsonHelper.fromJson(jsonString, ThemeConfig::class.java)
        if (config == null) {
            DmpLog.error(TAG, "Failed to parse ThemeConfig from JSON")
            return null
        }

        DmpLog.debug(
            TAG,
            "Loaded ThemeConfig version: ${config.version}"
        )
        return config
    }

    /**
     * 获取图库主题配置
     * @return ThemeConfig 对象，如果配置文件不存在或解析失败则返回 null
     */
    fun getGalleryThemeConfig(): ThemeConfig? {
        return loadThemeConfigFromAssets(THEME_CONFIG_PATH, THEME_CONFIG_FILE_NAME)
                    }
}
