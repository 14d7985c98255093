/*
 * Supplies DMP column lists for the AIMemory resource. The full list is the shared document keys
 * plus seven memory fields, and summaryCom is the only text column.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider

import com.oplus.persona.ability.dataadapt.dmp.data.DocFieldKeys

/**
 * AI记忆资源的列提供器
 */
class AiMemoryColumnsProvider : ColumnsProvider {
    override fun getAllColumns(): Array<String> {
        // Builds a fresh array on every call, with the shared keys ahead of the seven memory
        // fields.
        return DocFieldKeys.keys + arrayOf(
            "summaryCom",
            "titleCom",
            "createdTimeCom",
            "appNameCom",
            "sceneTypeCom",
            "labelsCom",
            "memoryTypeCom"
        )
    }
    
    override fun getTextColumns(): Array<String> {
        return arrayOf("summaryCom")
    }
    
    /**
     * Lists the names by hand instead of calling getAllColumns, so the projection is exactly these
     * eight names, whatever DocFieldKeys.keys holds.
     */
    override fun getProjectionColumns(): Array<String> {
        return arrayOf(
            "identification", "summaryCom", "titleCom", "createdTimeCom",
            "appNameCom", "sceneTypeCom", "labelsCom", "memoryTypeCom"
        )
    }
}
