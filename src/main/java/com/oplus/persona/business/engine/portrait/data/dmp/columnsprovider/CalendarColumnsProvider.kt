/*
 * Supplies DMP column lists for the calendar resource: the shared document keys plus four event
 * fields. descriptionCom is the only text column.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider

import com.oplus.persona.ability.dataadapt.dmp.data.DocFieldKeys

/**
 * 日历资源的列提供器
 */
class CalendarColumnsProvider : ColumnsProvider {
    override fun getAllColumns(): Array<String> {
        return DocFieldKeys.keys + arrayOf(
            "nameCom",
            "locationCom",
            "typeCom",
            "descriptionCom"
        )
    }
    
    override fun getTextColumns(): Array<String> {
        return arrayOf("descriptionCom")
    }
    
    /**
     * Returns a newly built full array, so the projection and the full column list always stay the
     * same.
     */
    override fun getProjectionColumns(): Array<String> {
        // 日历查询所有字段
        return getAllColumns()
    }
}
