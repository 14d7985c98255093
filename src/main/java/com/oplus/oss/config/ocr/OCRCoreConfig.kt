package com.oplus.oss.config.ocr

import com.google.gson.annotations.SerializedName
import com.oplus.oss.common.utils.file.FileUtils

data class OCRCoreConfig(
    @SerializedName("whiteList")
    val whiteList: MutableList<String>,
    //minimum image width for OCR
    @SerializedName("defaultMinOcrImageWidth")
    val defaultMinOcrImageWidth: Int,
    //minimum image height for OCR
    @SerializedName("defaultMinOcrImageHeight")
    val defaultMinOcrImageHeight: Int,
    //minimum text length for OCR
    @SerializedName("defaultMinOcrTextLen")
    val defaultMinOcrTextLen: Int,
    //default maximum number of images to extract
    @SerializedName("defaultMaxExtractImageNum")
    val defaultMaxExtractImageNum: Int,
    //per file type settings for extracting images
    @SerializedName("supportExtractImage")
    val supportExtractImage: List<ExtractImageConfig>,
    @SerializedName("maxImageWidth")
    val maxImageWidth: Int,
    @SerializedName("maxImageHeight")
    val maxImageHeight: Int,
    @SerializedName("maxMemorySize")
    val maxMemorySize: Int,
) {

    /**
     * The first entry in supportExtractImage whose suffixes match decides. List order matters when
     * two entries cover the same type, and no match means false.
     */
    fun getIsExtractImageByType(type: Int): Boolean {
        for (config in supportExtractImage) {
            if (config.matchType(type)) {
                return config.value
            }
        }
        return false
    }

    data class ExtractImageConfig(
        @SerializedName("suffix")
        val typeList: MutableList<String>,
        @SerializedName("value")
        val value: Boolean,
    ) {

        /**
         * True when any suffix maps to the given type through FileUtils. An empty suffix list
         * never matches.
         */
        fun matchType(type: Int): Boolean {
            if (typeList.isEmpty()) {
                return false
            }
            for (suffix in typeList) {
                if (FileUtils.getFileTypeBySuffix(suffix) == type) {
                    return true
                }
            }
            return false
        }

        override fun toString(): String {
            return "ExtractImageConfig{typeList" + typeList + ", value:" + value + "}"
        }
    }

    override fun toString(): String {
        return "OCRCoreConfig{whiteList:" + whiteList + ", defaultMaxOcrImageWidth:" + defaultMinOcrImageWidth + ", defaultMaxOcrImageHeight:" + defaultMinOcrImageHeight +
                ", defaultMaxExtractImageNum:" + defaultMaxExtractImageNum + ", supportExtractImage: " + supportExtractImage + "}"
    }
}
