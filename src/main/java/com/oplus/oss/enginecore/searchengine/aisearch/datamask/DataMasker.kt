package com.oplus.oss.enginecore.searchengine.aisearch.datamask

/**
 * Masks sensitive data in text.
 */
interface DataMasker {
    /**
     * Mask the content for the given query.
     *
     * @param queryId unique identifier for the query
     * @param content text to mask
     * @param muteRecords optional flag, defaults to false
     * @return the masked text
     */
    fun doDataMask(
        queryId: String,
        content: String,
        muteRecords: Boolean = false,
    ): String
}
