/*
 * Extracts a PDF through PdfTextExtractor and scores the resulting text with InvoiceScorer. At a
 * score of 0.80 or above, every page is rendered at twice its size, flattened onto white and
 * saved, and those image items replace the text. If rendering yields nothing, the text items are
 * returned. textExtractor is created lazily, reused across extract calls and discarded by close().
 */
package com.oplus.oss.common.utils.file

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DocumentImageStorage
import com.oplus.oss.common.utils.file.extractor.InvoiceScorer
import com.oplus.oss.common.utils.file.extractor.PdfTextExtractor
import java.io.File
import java.io.IOException

/**
 * PDF 文件内容提取器。
 */
class PdfContentExtractor(private val fileName: String) :
    FileContentExtractor(".pdf") {

    private var textExtractor: PdfTextExtractor? = null

    private val invoiceKeywords = listOf("发票", "保险单")

    override fun extract(maxChars: Int, maxImages: Int, withImages: Boolean): List<FileContentItem> {
        // close() sets this back to null, so an extract call after close creates a fresh
        // extractor.
        if (textExtractor == null) {
            textExtractor = PdfTextExtractor(fileName, extractor)
        }
        val items = textExtractor?.extractText(maxChars, maxImages, withImages) ?: emptyList()
        val textSegments = items.map { item -> item.text }
        val scorer = InvoiceScorer(fileName, textSegments)
        val result = scorer.score()
        DmpLog.debug("PDFFileContentExtractor", "PDFInvoiceRecognizer score =" + result)
        // A score of 0.80 or more makes the whole document be treated as rendered page images.
        if (result >= 0.80f) {
            val convertInvoiceImage = renderPdfPages()
            // If rendering failed or saved no pages, the extracted text items are returned
            // instead.
            if (convertInvoiceImage.isNotEmpty()) {
                return convertInvoiceImage
            }
        }
        return items
    }

    override fun close() {
        textExtractor?.closeDocument()
        textExtractor = null
    }

    /**
     * A new ARGB bitmap starts out transparent, so painting white first turns unpainted page areas
     * white instead of transparent.
     */
    private fun flattenOnWhite(src: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(android.graphics.Color.WHITE)
        canvas.drawBitmap(src, 0f, 0f, null)
        return out
    }
    /**
     * The nested finally blocks release the page, then the renderer, then the descriptor, even
     * when a step throws.
     */
    private fun renderPdfPages(): List<FileContentItem> {
        val file = File(fileName)
        val result = mutableListOf<FileContentItem>()
        try {
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            try {
            // 创建 PdfRenderer
            val renderer = PdfRenderer(fd)
            try {
            // PDF 总页数
            val pageCount = renderer.pageCount

            // Every page is rendered; maxImages and imageCount do not limit this loop.
            for (i in 0 until pageCount) {
                // 打开第 i 页
                val page = renderer.openPage(i)
                try {
                /**
                 * 将 PDF 渲染为 Bitmap
                 * width * height：输出尺寸，比例过大可能导致 OOM
                 */
                val bitmap = Bitmap.createBitmap(
                    page.width * 2,
                    page.height * 2,
                    Bitmap.Config.ARGB_8888
                )

                // The 2x scale matches the doubled bitmap size, so the page fills the whole
                // bitmap.
                val matrix = Matrix().apply {
                    postScale(2f, 2f)
                }
                // 整页按 2 倍缩放渲染，用于显示
                page.render(
                    bitmap,
                    null,
                    matrix,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                )
                //需要合成一张白色底
                val flattened = flattenOnWhite(bitmap)
                // This local name hides the class's fileName property inside the loop.
                val fileName = DocumentImageStorage.saveOcrBitmap(flattened)
                if (!fileName.isNullOrEmpty()) {
                    val bundle = Bundle().apply {
                        putInt("fileType", ContentType.IMAGE.value)
                        putString("fileName", fileName)
                    }
                    result.add(
                        FileContentItem(
                            ContentType.IMAGE,
                            "",
                            bundle
                        )
                    )
                }

                } finally {
                //使用完后务必关闭 Page，释放资源
                page.close()
                }
            }

            } finally {
            // 释放资源
            renderer.close()
            }
            } finally {
            fd.close()
            }
        } catch (e: IOException) {
            // Only IOException is caught; pages saved before the failure are still returned.
            DmpLog.reportWithThrowable("PDFFileContentExtractor", e.message, e)
        }
        return result
    }

}
