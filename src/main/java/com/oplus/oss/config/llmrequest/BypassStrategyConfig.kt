package com.oplus.oss.config.llmrequest

/**
 * 旁路策略配置
 */
data class BypassStrategyConfig(
    var mDataType: String? = null,
    var mSearchDelegator: String? = null,
    var mPackage: String

)
