/*
 * Picks a text extractor for an OLE2 compound file by which stream its root directory holds, and
 * exposes the output as one text item. The choice is made once in init, in the fixed order
 * PowerPoint, Word, Workbook, so a file holding several of these streams takes the first match. No
 * match, or any exception while probing, leaves extractor null; that is logged, and extract then
 * throws a FatalException. close forwards to the chosen extractor.
 */
package com.oplus.oss.common.utils.file.simpleextractor

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.file.ContentType
import com.oplus.oss.common.utils.file.FileContentExtractor
import com.oplus.oss.common.utils.file.FileContentItem
import com.oplus.oss.common.utils.file.TextExtractor
import com.oplus.oss.enginecore.exception.FatalException
import org.apache.poi.poifs.filesystem.POIFSFileSystem

class OleContentExtractor(
    pfs: POIFSFileSystem,
    private val fileName: String
) : FileContentExtractor("") {

    override val extractor: TextExtractor?

    init {
        // Exceptions thrown while constructing a sub-extractor are caught here as well, not only
        // lookup failures.
        extractor = try {
            pfs.root.run {
                when {
                    hasEntry("PowerPoint Document") -> {
                        PptOleExtractor(pfs)
                    }
                    hasEntry("WordDocument") -> {
                        // The Word extractor is given the root directory itself, while the other
                        // two get the whole file system.
                        DocOleExtractor(this)
                    }
                    hasEntry("Workbook") -> {
                        XlsTextExtractor(pfs)
                    }
                    else -> {
                        DmpLog.info(
                            "SimpleOle2ContentExtractor",
                            "Unsupported OLE2 file: " + DmpLog.sanitize(fileName)
                        )
                        null
                    }
                }
            }
        } catch (e: Exception) {
            DmpLog.infoWithThrowable(
                "SimpleOle2ContentExtractor",
                "Error reading OLE2 file: " + DmpLog.sanitize(fileName),
                e
            )
            null
        }
    }

    override fun extract(startPage: Int, maxPageCount: Int, isOcrEnabled: Boolean): List<FileContentItem> {
        if (extractor == null) {
            throw FatalException("Unsupported OLE2 file: " + DmpLog.sanitize(fileName), 18005)
        }

        // Only the start page reaches the extractor; maxPageCount and isOcrEnabled are not used,
        // and a null result becomes an empty string.
        val contents = extractor.extract(startPage)

        return listOf(FileContentItem(ContentType.TEXT, contents ?: ""))
    }

    override fun close() {
        extractor?.close()
    }
}
