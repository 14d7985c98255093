/*
 * Supplies DMP column lists for the gallery resource: the shared document keys plus date, OCR,
 * tag, location and bucket name fields. ocrCom is the only text column.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider

import com.oplus.persona.ability.dataadapt.dmp.data.DocFieldKeys

/**
 * 图库资源的列提供器
 */
class GalleryColumnsProvider : ColumnsProvider {
    override fun getAllColumns(): Array<String> {
        return DocFieldKeys.keys + arrayOf(
            "dateCom",
            "ocrCom",
            "tagsCom",
            "locationCom",
            "bucket_nameCom"
        )
    }
    
    override fun getTextColumns(): Array<String> {
        return arrayOf("ocrCom")
    }
    
    /**
     * Delegates to getAllColumns, so each call builds a new array holding the full column list.
     */
    override fun getProjectionColumns(): Array<String> {
        // 图库查询所有字段
        return getAllColumns()
    }
}
