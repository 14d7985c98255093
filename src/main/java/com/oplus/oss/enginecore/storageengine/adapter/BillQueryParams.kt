/*
 * Holds the filters for one bill query: a required time range, an optional second range, and
 * optional transaction type, category, merchant, product and query id.
 */
package com.oplus.oss.enginecore.storageengine.adapter

data class BillQueryParams(
    val startTime1: Long,   // 第一段时间开始
    val endTime1: Long,     // 第一段时间结束
    val startTime2: Long?,  // 第二段时间开始
    val endTime2: Long?,    // 第二段时间结束
    val transactionType: String?,
    val category: String?, // 支付品类
    val merchantName: String?, // 商家名字
    val productName: String?, // 商品
    val queryId: String?
)
