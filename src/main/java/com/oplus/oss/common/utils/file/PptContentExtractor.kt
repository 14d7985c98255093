/*
 * Extracts text and images from a legacy .ppt file, walking each slide's shapes in order. Text is
 * buffered in a shared StringBuilder and turned into a text item whenever a picture is saved or
 * extraction ends, so text and image items keep slide order. The file stream opens when the object
 * is built and is released only by close, after extract.
 */
package com.oplus.oss.common.utils.file

import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DocumentImageStorage
import com.oplus.oss.common.utils.ImageUtils
import com.oplus.oss.common.utils.file.markdown.MarkdownBuilder
import com.oplus.oss.common.utils.file.markdown.MarkdownTable
import java.io.FileInputStream
import org.apache.poi.hslf.usermodel.HSLFGroupShape
import org.apache.poi.hslf.usermodel.HSLFPictureShape
import org.apache.poi.hslf.usermodel.HSLFShape
import org.apache.poi.hslf.usermodel.HSLFSlideShow
import org.apache.poi.hslf.usermodel.HSLFTable
import org.apache.poi.hslf.usermodel.HSLFTextShape

class PptContentExtractor(private val pptFilePath: String) : FileContentExtractor(".ppt") {

    private val stream = FileInputStream(pptFilePath)

    override fun extract(textLimit: Int, imageLimit: Int, image: Boolean): List<FileContentItem> {
        val itemList = mutableListOf<FileContentItem>()
        // A file POI cannot parse yields an empty list instead of an error.
        val ppt = try {
            HSLFSlideShow(stream)
        } catch (e: Exception) {
            DmpLog.report(TAG, "HSLFSlideShow init exception ${e.message}")
            null
        }
        ppt ?: return itemList

        val tmp = StringBuilder()
        var textTotal = 0
        try {
            // The limit is checked only after a whole slide, and counts only items already
            // emitted, not text still buffered in tmp.
            for (slide in ppt.slides) {
                slide.shapes.forEach { shape ->
                    if (image && shape is HSLFPictureShape) {
                        appendPicture(shape, tmp, itemList, imageLimit)
                    } else {
                        appendShape(shape, tmp)
                    }
                }
                textTotal = itemList.sumOf { it.text.length }
                if (textTotal >= textLimit) {
                    break
                }
            }
        } finally {
            // The slide show is closed even if a shape throws, before the buffered tail is
            // emitted.
            ppt.close()
        }
        if (tmp.isNotBlank()) {
            itemList.add(FileContentItem(ContentType.TEXT, tmp.toString()).apply {
                recordText(pptFilePath, tmp.toString())
            })
            tmp.clear()
        }

        // Trim items from the end so that the total text length does not exceed textLimit
        trimTextFromEnd(itemList, textLimit)

        return itemList
    }

    override fun close() {
        stream.close()
    }

    fun appendPicture(
        shape: HSLFPictureShape, tmp: StringBuilder, itemList: MutableList<FileContentItem>,
        imageLimit: Int
    ) {
        // imageCount is shared across calls and grows before decoding, so a picture that fails to
        // decode still uses up a slot.
        if (imageCount >= imageLimit) {
            DmpLog.report(TAG, "extract img over limit")
            return
        }
        val pictureData = shape.pictureData ?: return
        val type = pictureData.type.extension.replace(".", "")
        val bytes = pictureData.data

        if (bytes == null) return
        imageCount++

        ImageUtils.decodeBitmapWithExif(bytes)?.let {
            var bitmap = it
            val degree = shape.rotation.toInt()
            if (degree != 0) {
                DmpLog.debug(TAG, "doc rot $degree")
                bitmap = ImageUtils.rotateBitmap(bitmap, degree)
            }
            val fileName = DocumentImageStorage.saveOcrBitmap(bitmap)
            // Pending text is emitted ahead of the image so the output keeps the order of the
            // shapes.
            if (tmp.isNotBlank()) {
                itemList.add(FileContentItem(ContentType.TEXT, tmp.toString()).apply {
                    recordText(pptFilePath, tmp.toString())
                })
            }
            tmp.clear()
            // If saving fails, no image item is added, but the buffered text has already been
            // emitted.
            if (fileName.isNullOrEmpty().not()) {
                val contentType = ContentType.IMAGE
                // The image item carries no text; the saved file name and type travel in the
                // bundle.
                val extraData = Bundle().apply {
                    putInt("fileType", contentType.value)
                    putString("fileName", fileName)
                }
                itemList.add(FileContentItem(contentType, "", extraData))
            }
        }
    }

    fun appendTable(table: HSLFTable, tmp: StringBuilder) {

        // isSupported selects markdown; otherwise each cell is followed by a tab, even the last
        // one, and each row ends with a newline.
        if (isSupported) {

            val builder = MarkdownBuilder()
            val tableBuilder = MarkdownTable(false)
            repeat(table.numberOfRows) {
                // A new markdown row is started before each table row's cells; missing cells
                // become empty strings.
                tableBuilder.finishRow()
                val row = table.numberOfColumns
                repeat(row) { col ->
                    tableBuilder.addCell(table.getCell(it, col)?.text ?: "")
                }
            }
            builder.add(tableBuilder)
            tmp.append(builder.toString())
        } else {
            repeat(table.numberOfRows) {
                val row = table.numberOfColumns
                repeat(row) { col ->
                    tmp.append(table.getCell(it, col)?.text ?: "").append("\t")
                }
                tmp.append("\n")
            }
        }

    }

    fun appendShape(shape: HSLFShape, builder: StringBuilder) {
        // Shapes of any other kind contribute nothing.
        when (shape) {
            is HSLFTextShape -> {
                if (shape.text.isNullOrEmpty().not()) {
                    builder.append(shape.text).append("\n")
                }
            }

            is HSLFTable -> {
                appendTable(shape, builder)
            }

            is HSLFGroupShape -> {
                // Groups are walked recursively, skipping null children, so nested text and tables
                // keep their order.
                shape.shapes.forEach {
                    if (it != null) {
                        appendShape(it, builder)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "PPTContentExtractor"
    }
}
