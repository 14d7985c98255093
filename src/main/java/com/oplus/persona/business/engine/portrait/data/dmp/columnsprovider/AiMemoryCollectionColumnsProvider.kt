/*
 * Supplies DMP column lists for the AIMemoryCollection resource. It has no text columns. Its
 * projection names identification plus the three collection fields instead of every column from
 * getAllColumns.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider

import com.oplus.persona.ability.dataadapt.dmp.data.DocFieldKeys

/**
 * AI记忆集合资源的列提供器
 */
class AiMemoryCollectionColumnsProvider : ColumnsProvider {
    override fun getAllColumns(): Array<String> {
        // Array plus returns a new array each call: the shared DocFieldKeys.keys first, then the
        // three collection fields.
        return DocFieldKeys.keys + arrayOf(
            "collectionNameCom",
            "collectionSummaryCom",
            "creationTimestampMillisCom"
        )
    }
    
    override fun getTextColumns(): Array<String> {
        return arrayOf()
    }
    
    override fun getProjectionColumns(): Array<String> {
        return arrayOf("identification", "collectionNameCom", "collectionSummaryCom", "creationTimestampMillisCom")
    }
}
