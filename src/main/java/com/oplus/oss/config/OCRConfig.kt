/*
 * Gives OCR limits and lists parsed once from OCRConfig.json through a lazily built singleton.
 * Each getter falls back to a fixed value when the config or field is null, so callers never
 * handle null except for getOcrSupportExtractImage.
 */
package com.oplus.oss.config

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.JsonFileReader
import com.oplus.oss.config.ocr.OCRCoreConfig

class OCRConfig {
    /**
     * This is nullable, so a failed parse still leaves a usable object whose getters all return
     * their fallbacks.
     */
    private var config: OCRCoreConfig? = GsonHelper.fromJson(
        JsonFileReader.readAssetFile("OCRConfig.json"), OCRCoreConfig::class.java)

    fun getIsExtractImageByType(type: Int): Boolean {
        return config?.getIsExtractImageByType(type) ?: false
    }

    fun getMaxImageHeight(): Int {
        return config?.maxImageHeight ?: 2250
    }

    fun getMaxImageMemorySize(): Int {
        // The fallback is 9 * 1024 * 1024 = 9,437,184.
        return config?.maxMemorySize ?: (9 * 1024 * 1024)
    }

    fun getMaxImageWidth(): Int {
        return config?.maxImageWidth ?: 1440
    }

    fun getOCRWhiteList(): List<String> {
        return config?.whiteList ?: listOf()
    }

    /**
     * A fallback of 0 also applies to the minimum height, minimum width and minimum text length
     * below.
     */
    fun getOcrImageMaxNum(): Int {
        return config?.defaultMaxExtractImageNum ?: 0
    }

    fun getOcrImageMinHeight(): Int {
        return config?.defaultMinOcrImageHeight ?: 0
    }

    fun getOcrImageMinWidth(): Int {
        return config?.defaultMinOcrImageWidth ?: 0
    }

    /**
     * This returns null rather than an empty list when nothing is configured.
     */
    fun getOcrSupportExtractImage(): List<OCRCoreConfig.ExtractImageConfig>? {
        return config?.supportExtractImage
    }

    fun getOcrTextMinLen(): Int {
        return config?.defaultMinOcrTextLen ?: 0
    }

    companion object {
        private val sInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { OCRConfig() }

        fun getInstance(): OCRConfig {
            return sInstance
        }
    }

    override fun toString(): String {
        return "OCRConfig:$config"
    }
}
