/*
 * Extracts a PDF's text by overriding the stripper's output hooks, so that every fragment goes
 * through appendText, which counts characters against maxChars. This covers page, article,
 * paragraph, line and word separators as well as the characters. When the limit is reached,
 * appendText keeps the part that fits and throws InterruptedException, which extractText catches
 * to end parsing early. The gathered text is then returned as a single TEXT item. The document is
 * loaded in the constructor, using temporary files rather than main memory, and must be released
 * with closeDocument.
 */
package com.oplus.oss.common.utils.file.extractor

import com.oplus.oss.common.exception.InterruptedException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.file.ContentType
import com.oplus.oss.common.utils.file.ExtractorHandle
import com.oplus.oss.common.utils.file.FileContentItem
import com.oplus.oss.common.utils.file.ImageOperatorProcessor
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.File
import java.io.IOException

class PdfTextExtractor(private val fileName: String, handle: ExtractorHandle?) : PDFTextStripper() {
    private var maxChars = 0;
    private var charCount = 0;
    private var withImages = false
    private var maxImages = 0
    private var text = StringBuilder()
    private var results: MutableList<FileContentItem> = mutableListOf()
    private var inParagraph = false

    init {
        // A file that cannot be loaded throws from the constructor.
        document = PDDocument.load(File(fileName), MemoryUsageSetting.setupTempFileOnly())
    }

    fun extractText(maxChars: Int, maxImages: Int, withImages: Boolean): List<FileContentItem> {
        this.maxChars = maxChars
        this.withImages = withImages
        this.maxImages = maxImages
        try {
            if (withImages) {
                addOperator(ImageOperatorProcessor(fileName, maxImages))
            }
            processPages(document.pages)
        } catch (e: InterruptedException) {
            DmpLog.wtf(TAG,e.message)
        }catch (e:NullPointerException){
            DmpLog.reportWithThrowable(TAG,"PDF parsing NullPointerException, file: ${DmpLog.sanitize(fileName)}, error: ${e.message}",e)
        }catch (e:Exception){
            DmpLog.reportWithThrowable(TAG,"PDF parsing exception, file: ${DmpLog.sanitize(fileName)}, error: ${e.message}",e)
        }
        // No item is added when no text was gathered.
        if (text.isNotEmpty()) {
            val contentText = text.toString()
            results.add(FileContentItem(ContentType.TEXT, contentText))
        }
        return results
    }

    override fun endArticle() {
        appendText(getArticleEnd());
    }

    override fun startArticle(isLTR: Boolean) {
        appendText(getArticleStart());
    }

    override fun writeCharacters(text: TextPosition) {
        appendText(text.getUnicode());
    }

    override fun writeLineSeparator() {
        appendText(getLineSeparator());
    }

    override fun writePageEnd() {
        appendText(getPageEnd());
    }

    override fun writePageStart() {
        appendText(getPageStart());
    }

    @Throws(IOException::class)
    override fun writeParagraphEnd() {
        // An end with no open paragraph first writes a start, so starts and ends always come in
        // pairs.
        if (!inParagraph) {
            writeParagraphStart();
        }
        appendText(getParagraphEnd());
        inParagraph = false;
    }

    @Throws(IOException::class)
    override fun writeParagraphStart() {
        // A start while a paragraph is open closes the previous one first.
        if (inParagraph) {
            writeParagraphEnd();
            inParagraph = false;
        }
        appendText(getParagraphStart());
        inParagraph = true;
    }

    override fun writeString(text: String) {
        appendText(text);
    }

    override fun writeWordSeparator() {
        appendText(getWordSeparator());
    }

    private fun appendText(fragment: String) {
        // The limit applies only when maxChars is positive. With maxChars 10, charCount 7 and
        // fragment "abc", remains is 3, so "abc" is appended whole and the method then throws.
        // Reaching the limit exactly still stops extraction.
        if (maxChars > 0 && charCount + fragment.length >= maxChars) {
            val remains = maxChars - charCount
            text.append(fragment.substring(0, remains))
            throw InterruptedException("Extracting was interrupted because file content over the limit, file: ${DmpLog.sanitize(fileName)}", 7000)
        }
        text.append(fragment)
        charCount += fragment.length
    }

    fun closeDocument() {
        try {
            if (document != null) {
                document.close()
            }
            // Setting document to null makes a repeated call skip close. If close throws, document
            // stays set.
            document = null
        } catch (e: IOException) {
            DmpLog.report("PDFTextStripperWrapper", e.message);
        }
    }

    companion object {
        private const val TAG = "PDFTextStripperWrapper"
    }
}
