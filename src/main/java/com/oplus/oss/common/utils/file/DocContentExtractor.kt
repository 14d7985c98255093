/*
 * Turns a .doc file into an ordered list of text and image items. extract opens the HWPF document,
 * first from the POI directory and then from the file path if that fails. It runs DocTextConverter
 * with a pictures callback that stores each picture's bytes in pendingImages by file name.
 * splitContent then cuts the converter's text at image tags and turns each stored image into a
 * saved-bitmap item placed between the text chunks. document is kept so that close() can release
 * it.
 */
package com.oplus.oss.common.utils.file

import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DocumentImageStorage
import com.oplus.oss.common.utils.ImageUtils
import org.apache.poi.hwpf.HWPFDocument
import org.apache.poi.poifs.filesystem.DirectoryNode
import java.io.FileInputStream

class DocContentExtractor(
    private val docFilePath: String,
    private val directory: DirectoryNode
) : FileContentExtractor(".doc") {

    /**
     * Set by extract and released by close(); calling close() before extract does nothing.
     */
    private var document: HWPFDocument? = null
    /**
     * Picture bytes keyed by picture file name, filled by the converter callback and drained by
     * splitContent as tags are consumed.
     */
    private val pendingImages = mutableMapOf<String, ByteArray>()

    companion object {
        private const val DOC_EXTRACTOR_IMAGE_NAME = "doc_extractor_image"
        // The name has 19 characters, so the opening tag is 21 characters and the closing tag is
        // 22; these lengths strip the tags off a matched segment.
        private const val OPEN_TAG_LEN = DOC_EXTRACTOR_IMAGE_NAME.length + 2          // "<" + name + ">"
        private const val CLOSE_TAG_LEN = DOC_EXTRACTOR_IMAGE_NAME.length + 3  // "</" + name + ">"
    }

    override fun extract(maxChars: Int, maxImages: Int, withImages: Boolean): List<FileContentItem> {
        try {
            document = HWPFDocument(directory)
        } catch (e: Exception) {
            DmpLog.warn("DOCContentExtractor", "HWPFDocument exception " + e.message)
            // If reading from the path also fails, the exception leaves extract uncaught.
            document = FileInputStream(docFilePath).use { HWPFDocument(it) }
        }
        val result = mutableListOf<FileContentItem>()
        val convertor = DocTextConverter(isSupported)
        // 图片数据按名称暂存，供 splitContent 按标签取用
        convertor.setPicturesManager { content, pictureType, afileName, width, height ->
            pendingImages[afileName] = content
            // splitContent looks up the text between a pair of image tags as a key in this map.
            afileName
        }
        try {
            convertor.processDocument(document)
            val res = convertor.text
            val list = splitContent(res, maxChars, maxImages, withImages)
            result.addAll(list)
        } catch (e: IndexOutOfBoundsException) {
            DmpLog.warn("DOCContentExtractor", "convertor processDocument exception " + e.message)
        }
        return result
    }


    private fun splitContent(
        s: String, maxChars: Int,
        maxImages: Int,
        withImages: Boolean
    ): List<FileContentItem> {
        // The non-greedy match keeps two adjacent tags as separate matches instead of one span.
        val regex =
            Regex("(<$DOC_EXTRACTOR_IMAGE_NAME>.*?</$DOC_EXTRACTOR_IMAGE_NAME>)")
        val segments = mutableListOf<String>()
        var start = 0
        // Segments alternate between plain text and whole tags, so "ab<tag>x</tag>cd" yields "ab",
        // the full tag and "cd".
        for (match in regex.findAll(s)) {
            if (match.range.first > start) {
                segments += s.substring(start, match.range.first)
            }
            segments += match.value
            start = match.range.last + 1
        }
        if (start < s.length) {
            segments += s.substring(start)
        }
        val result = mutableListOf<FileContentItem>()
        val buffer = StringBuilder()
        var accumulatedChars = 0

        for (segment in segments) {
            // The limit is checked before each append, so the last text segment can push the count
            // past maxChars; the tail is trimmed after the loop.
            if (accumulatedChars > maxChars) {
                break
            }

            if (segment.startsWith("<$DOC_EXTRACTOR_IMAGE_NAME>") && segment.endsWith(
                    "</$DOC_EXTRACTOR_IMAGE_NAME>"
                )
            ) {
                val fileName =
                    segment.substring(OPEN_TAG_LEN, segment.length - CLOSE_TAG_LEN)
                // A tag whose name is not in the map is kept as ordinary text. This also covers a
                // repeated tag whose bytes were already removed.
                if (pendingImages.containsKey(fileName)) {
                    // A known tag is dropped without output when images are off or the quota is
                    // reached.
                    if (withImages && imageCount < maxImages) {
                        val text = buffer.toString()
                        val bytes = pendingImages.remove(fileName) ?: continue
                        // The image is counted before decoding, so a failed decode still uses a
                        // slot, and the buffered text stays for the next flush.
                        imageCount += 1
                        val bitmap =
                            ImageUtils.decodeBitmapWithExif(bytes) ?: continue
                        val store = DocumentImageStorage.saveOcrBitmap(bitmap)
                        // Buffered text is flushed ahead of the image so that the items keep
                        // document order.
                        if (text.isNotBlank()) {
                            recordText(docFilePath, text)
                            result.add(FileContentItem(ContentType.TEXT, text))
                        }
                        buffer.clear()
                        if (!store.isNullOrEmpty()) {
                            val bundle = Bundle().apply {
                                putInt("fileType", ContentType.IMAGE.value)
                                putString("fileName", store)
                            }
                            result.add(
                                FileContentItem(
                                    ContentType.IMAGE, "", bundle
                                )
                            )
                        }
                    }
                } else {
                    buffer.append(segment)
                    accumulatedChars += segment.length
                }
            } else {
                buffer.append(segment)
                accumulatedChars += segment.length
            }
        }

        // accumulatedChars also counts text already flushed, so the whole excess is cut from the
        // buffer. Example: maxChars 100, accumulatedChars 130, buffer length 50 gives safeEnd 20.
        if (accumulatedChars > maxChars) {
            val safeEnd = buffer.length - (accumulatedChars - maxChars)
            val properTxt = buffer.substring(0, safeEnd)
            result.add(FileContentItem(ContentType.TEXT, properTxt))
        } else if (buffer.isNotEmpty()) {
            val texText = buffer.toString()
            recordText(docFilePath, texText)
            result.add(FileContentItem(ContentType.TEXT, texText))
        }
        return result
    }


    override fun close() {
        document?.close()
    }
}
