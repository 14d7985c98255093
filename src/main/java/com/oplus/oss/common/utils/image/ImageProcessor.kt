package com.oplus.oss.common.utils.image

import android.graphics.Bitmap
import android.os.Environment
import android.os.SystemClock
import com.oplus.oss.common.system.SystemProps
import com.oplus.oss.common.utils.AppAccessManager
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.ImageUtils
import com.oplus.oss.common.utils.file.FileUtils
import com.oplus.oss.config.ConfigManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Image processor.
 */
class ImageProcessor {
    companion object {

        private const val TAG = "ImageProcessor"

        /**
         * Created on first access of value; constructing it runs the label availability check, OCR
         * initialization and config reads in init.
         */
        val lazyInstance: Lazy<ImageProcessor> = lazy {
            ImageProcessor()
        }
    }

    // 最小图片宽度
    private var minImageWidth = 0

    // 最小图片高度
    private var minImageHeight = 0

    // 文字检测内容长度最小阈值
    private var minTextLength = 0

    // 最大图片内存大小限制
    private var maxImageMemorySize = 0

    // 白名单
    private var whiteList = emptySet<String>()

    /**
     * Availability, white list and limits are read once here, so later changes to the OCR config
     * do not reach an existing instance.
     */
    init {
        ImageLabelUtil.refreshAvailability()
        OcrUtil.initialize()
        loadWhiteList()
        loadConfig()
    }

    /**
     * Loads the image size, text length and memory limits from the OCR config.
     */
    private fun loadConfig() {
        minImageWidth = ConfigManager.getInstance().ocrConfig.getOcrImageMinWidth()
        minImageHeight = ConfigManager.getInstance().ocrConfig.getOcrImageMinHeight()
        minTextLength = ConfigManager.getInstance().ocrConfig.getOcrTextMinLen()
        maxImageMemorySize = ConfigManager.getInstance().ocrConfig.getMaxImageMemorySize()
        DmpLog.debug(
            TAG, "ocr image min width $minImageWidth, height $minImageHeight, ocrTextMinLen $minTextLength"
        )
    }

    /**
     * Loads the tag white list from the OCR config.
     */
    private fun loadWhiteList() {
        whiteList = ConfigManager.getInstance().ocrConfig.getOCRWhiteList().toSet()
        DmpLog.debug(TAG, "load white list finished, size ${whiteList.size}")
    }

    /**
     * Detects the tags of an image and runs OCR on it when needed.
     *
     * @param image source image
     * @param fileName name of the image file
     * @return OcrResult
     */
    fun processImage(image: Bitmap?, fileName: String): OcrResult {
        // Null or undersized images skip tagging and OCR and return a result wrapping the original
        // image. A side exactly equal to its minimum passes.
        if (image == null || image.width < minImageWidth || image.height < minImageHeight) {
            saveTraceImage(image = image, fileName = fileName)
            return OcrResult(image)
        }
        // A null from compression returns the original image with no tags, no text and no trace
        // output.
        val bitmap = ImageUtils.compressBitmap(
            bitmap = image,
            maxMemorySize = maxImageMemorySize
        ) ?: return OcrResult(image)
        val ocrResult = OcrResult(bitmap)
        // acquire tags, and determine whether OCR is needed based on tags
        var startTime = System.currentTimeMillis()
        val imageTagResult = ImageLabelUtil.detectLabels(bitmap)
        val tags = imageTagResult.tagList
        ocrResult.tags = tags
        ocrResult.startMillis = System.currentTimeMillis() - startTime
        ocrResult.state = 2
        val ocrFilterTagRemoved = AppAccessManager.isOcrFilterTagRemoved()
        // OCR runs when the tag filter is removed, tagging produced nothing (unknown state or empty
        // list) or any tag is white-listed. Tags [a, b] with white list {b} run OCR.
        val shouldOcr = ocrFilterTagRemoved
                || (imageTagResult.isTagStateEmpty() || tags.isEmpty()) // 没识别出 tag 的照常 ocr
                || tags.any { tag -> whiteList.contains(tag) }
        if (shouldOcr) {
            ocrResult.state = 3
            // text detect
            startTime = System.currentTimeMillis()
            // OCR and the trace use the compressed bitmap, not the caller's image.
            val text = OcrUtil.recognize(bitmap = bitmap, fileName = fileName)
            saveTraceImage(image = bitmap, fileName = fileName, text = text)
            ocrResult.text = text
            ocrResult.endMillis = System.currentTimeMillis() - startTime
            ocrResult.state = 4
            // Strictly greater: with minTextLength 10, a 10-character text stays at 4 and an
            // 11-character text becomes 5.
            ocrResult.state = if (text.length > minTextLength) {
                // 文字长度超过阈值
                5
            } else {
                // 检测结果无效
                4
            }
        }
        if (AppAccessManager.isDebugLogEnabled()) {
            DmpLog.info(
                TAG,
                "fileName: $fileName, process OCR: tag detect cost ${ocrResult.startMillis}, tag ${
                    tags.joinToString(
                        prefix = "[", separator = ",", postfix = "]"
                    )
                }, ocr cost ${ocrResult.endMillis}, ocrState ${ocrResult.state}"
            )
        }
        return ocrResult
    }

    /**
     * Saves the image and the recognized text to external storage when the trace switch is on.
     */
    private fun saveTraceImage(image: Bitmap?, fileName: String = "", text: String = "") {
        // Tracing happens only when the system property ocr_test_trace is 1. It defaults to 0, so
        // tracing is off.
        if (SystemProps.getInt("ocr_test_trace", 0) == 1) {
            val traceName = FileUtils.getFileName(fileName)!!
            // An empty name throws IllegalArgumentException, and processImage does not catch it.
            require(traceName.isNotEmpty()) { "File name cannot be empty." }
            val traceRoot = File(Environment.getExternalStorageDirectory(), "OCRTest")
            // The uptime prefix gives each call its own directory, so tracing the same file twice
            // never overwrites. A failed mkdirs throws out of processImage.
            val traceDir = File(traceRoot, "${SystemClock.uptimeMillis()}_$traceName")
            if (!traceDir.exists() && !traceDir.mkdirs()) {
                throw IOException("Failed to create directory: ${traceDir.absolutePath}")
            }
            // Image and text share one random id so each pair can be matched in the directory.
            val traceId = UUID.randomUUID().toString()
            if (image != null) {
                try {
                    FileOutputStream(File(traceDir, "$traceId.png")).use { stream ->
                        image.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        stream.flush()
                    }
                } catch (e: IOException) {
                    DmpLog.error("TraceUtil", ".png write error: ${e.message}")
                }
            } else {
                DmpLog.error("TraceUtil", "Bitmap is null, skipping image save")
            }
            try {
                // The text file is written even without an image. Undersized images write an empty
                // text.
                File(traceDir, "$traceId.log").writeText(text)
            } catch (e: IOException) {
                DmpLog.error("TraceUtil", ".png write error: ${e.message}")
            }
        }
    }
}
