/*
 * Builds a DocRecord for to-do entries the same way as file entries. Keywords come from the
 * configured title, cut to 128 characters and limited to three distinct values, next to the
 * last-modified timestamp.
 */
package com.oplus.oss.enginecore.searchengine.query.extractor

import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.oss.TextExtractConfig
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.query.item.DocRecord
import com.oplus.oss.enginecore.searchengine.query.plugin.TextExtractClient

class TodoTextExtractor(config: TextExtractConfig) : TextExtractor(config) {
    private val _extractorName = "TodoTextExtractor"
    /**
     * A missing title field makes construction throw, so createExtractor fails for a to-do
     * resource configured without one.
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
