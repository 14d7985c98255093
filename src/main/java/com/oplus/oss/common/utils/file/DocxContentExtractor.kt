/*
 * Extracts .docx content by running the OOXML extractor over the open zip and, when images are
 * requested, adding media from the word/media/ folder after the text items. The extractor is kept
 * so close can release it along with the zip.
 */
package com.oplus.oss.common.utils.file

import com.oplus.oss.common.utils.file.simpleextractor.OoxmlContentExtractor
import java.util.zip.ZipFile

class DocxContentExtractor(
    private val fileName: String,
    private val zipFile: ZipFile,
) : FileContentExtractor(".docx") {

    override var extractor: OoxmlContentExtractor? = null

    override fun extract(textLimit: Int, imageLimit: Int, image: Boolean): List<FileContentItem> {
        val result = mutableListOf<FileContentItem>()
        val extractDoc = OoxmlContentExtractor(zipFile).also { extractor = it }
            .extract(textLimit, imageLimit, image)
        // A null result from the extractor adds no items, but images are still collected.
        if (extractDoc != null) {
            result.addAll(extractDoc)
        }
        if (image) {
            result.addAll(extractZipImages(zipFile, "word/media/", imageLimit))
        }

        return result
    }

    override fun close() {
        zipFile.close()
        extractor?.close()
    }

}
