package com.oplus.persona.business.engine.impress.data.behavior

import com.oplus.persona.business.engine.impress.data.model.AccountData

/**
 *  承载AI引擎数据的结构
 */
data class ImpressAccessAggregate(
    val accessTime: Long, // 进行访问时的时间
    val userAccount: AccountData?, // 进行访问时的账号. 可空
    val query: QueryBehavior? = null,
    val update: UpdateBehavior? = null,
    val shouldUpdateSnapshot: Boolean = true,
    /**
     * 请求ID
     */
    val requestId: String? = null
)
