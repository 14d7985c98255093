/*
 * Base class for per-format extractors. Subclasses implement extract and close. imageCount is
 * shared between a subclass's own image handling and extractZipImages, so both draw on one image
 * quota per instance. It also provides helpers that turn jpg and png zip entries into saved image
 * items and trim item text from the end.
 */
package com.oplus.oss.common.utils.file

import android.graphics.BitmapFactory
import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DocumentImageStorage
import java.io.Closeable
import java.io.InputStream
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * 每个文件对应的内容抽取器。返回的 [FileContentItem.text] 可以是实际文本，
 * 或者通过 [FileContentItem.extra] 传递额外信息（如 fileType）。
 */
abstract class FileContentExtractor(protected val fileSuffix: String) : Closeable, ExtractorHandle {

    /**
     * Counts saved or attempted images for this instance. It is never reset here, so a reused
     * instance keeps its count.
     */
    var imageCount = 0

    var fileSize: Long = 0L

    var lastModified: Long = 0L

    /**
     * 可复用的提取器句柄，默认没有。
     */
    open val extractor: ExtractorHandle?
        get() = null

    /**
     * True only when the constructor suffix is one of the Office suffixes; ".pdf" gives false.
     */
    val isSupported: Boolean
        get() = OfficeFileTypes.suffixes.contains(this.fileSuffix)

    /**
     * The entry name is lowercased first, so ".JPG" and ".Png" files also match.
     */
    fun isImageEntry(entry: ZipEntry, pathName: String): Boolean {
        val name = entry.name.lowercase()
        return (name.startsWith(pathName) && !entry.isDirectory &&
                (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith("png")))
    }

    /**
     * Walks the zip entries in order and decodes each image entry with BitmapFactory. Each decoded
     * bitmap is saved as an IMAGE item whose Bundle holds the stored file name.
     */
    fun extractZipImages(
        zipFile: ZipFile,
        imagePrefix: String,
        maxImages: Int
    ): List<FileContentItem> {
        val result = mutableListOf<FileContentItem>()
        try {
            val entries: Enumeration<out ZipEntry> = zipFile.entries() ?: return result
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (isImageEntry(entry, imagePrefix)) {
                    // Uses continue rather than break, so the remaining entries are still read but
                    // skipped.
                    if (imageCount >= maxImages) {
                        continue
                    }
                    val inputStream: InputStream? = zipFile.getInputStream(entry)
                    // A null stream ends the scan and returns the items collected so far.
                    inputStream ?: return result
                    val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) {
                        // Only bitmaps that decode successfully count toward maxImages.
                        imageCount += 1
                        val store = DocumentImageStorage.saveOcrBitmap(bitmap)
                        if (!store.isNullOrEmpty()) {
                            val bundle = Bundle().apply {
                                putInt("fileType", ContentType.IMAGE.value)
                                putString("fileName", store)
                            }
                            result.add(
                                FileContentItem(
                                    ContentType.IMAGE,
                                    "",
                                    bundle
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception ends the scan; the items gathered before it are still returned.
            DmpLog.warn("FileContentExtractor", "extractOOXmlImage exception " + e.message)
        }
        return result
    }

    /**
     * 执行抽取。
     *
     * @param maxChars 最大文本字符数。
     * @param maxImages 最多保留的图片数量。
     * @param withImages 是否需要提取图片。
     */
    abstract fun extract(
        maxChars: Int,
        maxImages: Int,
        withImages: Boolean
    ): List<FileContentItem>

    /**
     * Shortens the items' text from the end until its total length is at most [limit]: an excess
     * longer than an item empties it and the rest is cut from the one before. With items of 80 and
     * 50 chars and limit 100, the last item keeps 20 chars. Image items have no text to cut.
     */
    protected fun trimTextFromEnd(items: MutableList<FileContentItem>, limit: Int) {
        // When the total is already within the limit, excess is zero or negative and nothing is
        // cut.
        var excess = items.sumOf { it.text.length } - limit
        for (index in items.indices.reversed()) {
            if (excess <= 0) break
            val item = items[index]
            val cut = minOf(excess, item.text.length)
            if (cut > 0) {
                items[index] = FileContentItem(item.type, item.text.substring(0, item.text.length - cut), item.extra)
                excess -= cut
            }
        }
    }

    fun recordText(docFilePath: String, text: String) {
    }
}
