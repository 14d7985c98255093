/*
 * Builds a DocRecord for file entries from one configured title field. The title text is cut to
 * 128 characters, passed to TextExtractClient.extractKeywords, and reduced to at most three
 * distinct keywords, next to the record's last-modified timestamp.
 */
package com.oplus.oss.enginecore.searchengine.query.extractor

import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.oss.TextExtractConfig
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.query.item.DocRecord
import com.oplus.oss.enginecore.searchengine.query.plugin.TextExtractClient

internal class FileTextExtractor(config: TextExtractConfig) : TextExtractor(config) {
    private val _extractorName = "FileTextExtractor"
    /**
     * Construction throws when no title field is configured, because buildItem has no other text
     * to read.
     */
    init {
        if (config.title == null) {
            throw IllegalStateException("createExtractor failed, invalid config")
        }
    }
    override fun buildItem(metaData: FieldStore, indexConfig: IndexConfig): DocRecord {
        val title = getFieldText(config.title, metaData, indexConfig, 128)
        val lastModified = getTimestamp(config.lastModified, metaData, indexConfig)
        return DocRecord(
            metaData.size(),
            collectLimitedValues(TextExtractClient.extractKeywords(title)),
            lastModified
        )
    }
}
