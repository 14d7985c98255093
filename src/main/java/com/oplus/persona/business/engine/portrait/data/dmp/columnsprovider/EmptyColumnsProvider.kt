/*
 * Fallback for unrecognised resource names: all three column lists come back as empty arrays.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider

/**
 * 空列提供器，用于处理未知资源类型
 */
class EmptyColumnsProvider : ColumnsProvider {
    override fun getAllColumns(): Array<String> = arrayOf()
    override fun getTextColumns(): Array<String> = arrayOf()
    override fun getProjectionColumns(): Array<String> = arrayOf()
}
