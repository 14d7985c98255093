package com.oplus.oss.enginecore.searchengine.query.extractor

import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.oss.TextExtractConfig
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.query.item.DocRecord
import com.oplus.oss.enginecore.searchengine.query.plugin.TextExtractClient

/**
 * Keywords of a donated AI memory: from its title, or from its content when the title is too short.
 */
internal class DonateAiMemoryTextExtractor(config: TextExtractConfig) : TextExtractor(config) {
    init {
        if (config.title == null && config.content == null) {
            throw IllegalStateException("createExtractor failed, invalid config")
        }
    }

    override fun buildItem(metaData: FieldStore, indexConfig: IndexConfig): DocRecord {
        val title = getFieldText(config.title, metaData, indexConfig, 128)
        val content = getFieldText(config.content, metaData, indexConfig, 1024)
        val lastModified = getTimestamp(config.lastModified, metaData, indexConfig)
        // Same rule as notes: a title under 2 characters sends extraction to the content.
        val keywords = if (title.length < 2) {
            TextExtractClient.extractKeywords(content)
        } else {
            TextExtractClient.extractKeywords(title)
        }
        return DocRecord(metaData.size(), collectLimitedValues(keywords), lastModified)
    }
}
