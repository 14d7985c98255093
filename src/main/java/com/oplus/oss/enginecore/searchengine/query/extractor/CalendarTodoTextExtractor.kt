package com.oplus.oss.enginecore.searchengine.query.extractor

import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.oss.TextExtractConfig
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.query.item.DocRecord
import com.oplus.oss.enginecore.searchengine.query.plugin.TextExtractClient

/**
 * Keywords of a calendar to-do, from its title only.
 */
internal class CalendarTodoTextExtractor(config: TextExtractConfig) : TextExtractor(config) {
    init {
        if (config.title == null) {
            throw IllegalStateException("createExtractor failed, invalid config")
        }
    }

    override fun buildItem(metaData: FieldStore, indexConfig: IndexConfig): DocRecord {
        val title = getFieldText(config.title, metaData, indexConfig, 128)
        val lastModified = getTimestamp(config.lastModified, metaData, indexConfig)
        return DocRecord(metaData.size(), collectLimitedValues(TextExtractClient.extractKeywords(title)), lastModified)
    }
}
