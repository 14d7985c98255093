package com.oplus.persona.business.engine.portrait.data.dmp

/**
 * DMP数据库查询参数
 * 
 * 封装DMP数据库查询所需的基本参数。
 * 
 * @property resourceName 资源名称
 * @property startDocId 起始文档ID
 */
data class DmpDataQueryParam(
    val resourceName: String,
    val startDocId: Long
)
