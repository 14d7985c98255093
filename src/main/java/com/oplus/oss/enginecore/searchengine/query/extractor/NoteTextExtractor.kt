/*
 * Builds a DocRecord for notes from a configured title and content field. Keywords come from the
 * title, and from the content when the title is too short.
 */
package com.oplus.oss.enginecore.searchengine.query.extractor

import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.oss.TextExtractConfig
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.query.item.DocRecord
import com.oplus.oss.enginecore.searchengine.query.plugin.TextExtractClient

internal class NoteTextExtractor(config: TextExtractConfig) : TextExtractor(config) {
    private val _extractorName = "NoteTextExtractor"
    /**
     * At least one of title or content must be configured; a field that is missing later reads as
     * an empty string.
     */
    init {
        if (config.title == null && config.content == null) {
            throw IllegalStateException("createExtractor failed, invalid config")
        }
    }
    override fun buildItem(metaData: FieldStore, indexConfig: IndexConfig): DocRecord {
        val title = getFieldText(config.title, metaData, indexConfig, 128)
        val content = getFieldText(config.content, metaData, indexConfig, 1024)
        val lastModified = getTimestamp(config.lastModified, metaData, indexConfig)
        // A title under two characters, such as an empty one from a missing field, gives way to
        // the content, which is read up to 1024 characters.
        val keywords = if (title.length < 2) {
            TextExtractClient.extractKeywords(content)
        } else {
            TextExtractClient.extractKeywords(title)
        }
        return DocRecord(
            metaData.size(),
            collectLimitedValues(keywords),
            lastModified
        )
    }
}
