package com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider

/**
 * 列提供器接口，定义获取不同资源类型DMP查询所需列信息的标准方法
 * 不同的资源类型可能需要不同的列信息
 */
interface ColumnsProvider {
    /**
     * 获取所有可用的字段列
     */
    fun getAllColumns(): Array<String>
    
    /**
     * 获取文本字段列
     */
    fun getTextColumns(): Array<String>
    
    /**
     * 获取投影字段列（查询时使用的字段列）
     */
    fun getProjectionColumns(): Array<String>
}
