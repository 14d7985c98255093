/*
 * Chooses a text extractor for an OOXML zip archive by which known part names it contains, and
 * returns the result as a single text item. Probing runs at construction in the order workbook,
 * presentation table styles, word styles. There is no catch here, so an exception from an
 * extractor constructor propagates to the caller.
 */
package com.oplus.oss.common.utils.file.simpleextractor

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.file.ContentType
import com.oplus.oss.common.utils.file.FileContentExtractor
import com.oplus.oss.common.utils.file.FileContentItem
import com.oplus.oss.common.utils.file.TextExtractor
import com.oplus.oss.enginecore.exception.FatalException
import java.util.zip.ZipFile

class OoxmlContentExtractor(val zipFile: ZipFile) : FileContentExtractor("") {

    override val extractor: TextExtractor? =
        if (zipFile.getEntry("xl/workbook.xml") != null) {
            XlsxTextExtractor(zipFile)
        } else if (zipFile.getEntry("ppt/tableStyles.xml") != null) {
            PptxTextExtractor(zipFile)
        } else if (zipFile.getEntry("word/styles.xml") != null) {
            DocxTextExtractor(zipFile)
        } else {
            null
        }

    override fun extract(
        fromPage: Int,
        numPages: Int,
        enableOcr: Boolean
    ): List<FileContentItem> {
        if (extractor == null) {
            // Code 18004 is raised when none of the three parts was found.
            throw FatalException("Unsupported OOXML file: : " + DmpLog.sanitize(zipFile.name), 18004)
        }

        // Only fromPage is forwarded; numPages and enableOcr are ignored, and null text becomes
        // empty.
        val contents = extractor.extract(fromPage)

        return listOf(FileContentItem(ContentType.TEXT, contents ?: ""))
    }

    override fun close() {
        extractor?.close()
    }

}
