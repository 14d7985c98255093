/*
 * Supplies DMP column lists for the note resource: the shared document keys plus title, text,
 * folder and encryption fields. The projection is the full list.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider

import com.oplus.persona.ability.dataadapt.dmp.data.DocFieldKeys

/**
 * 笔记资源的列提供器
 */
class NoteColumnsProvider : ColumnsProvider {
    override fun getAllColumns(): Array<String> {
        return DocFieldKeys.keys + arrayOf(
            "titleCom",
            "textCom",
            "folder_nameCom",
            "encryptedCom"
        )
    }
    
    /**
     * Only textCom is treated as text, even though titleCom is also listed among the columns.
     */
    override fun getTextColumns(): Array<String> {
        return arrayOf("textCom")
    }
    
    override fun getProjectionColumns(): Array<String> {
        // 笔记查询所有字段
        return getAllColumns()
    }
}
