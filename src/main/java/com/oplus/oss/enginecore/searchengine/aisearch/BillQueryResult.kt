package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor

/**
 * 账单查询结果
 *
 * @property isBillQuery 是否为账单查询
 * @property billCursors 账单数据游标列表
 * @property requestJson 请求 JSON
 */
data class BillQueryResult(
    val isBillQuery: Boolean,
    val billCursors: List<AISearchSyncCursor>,
    val requestJson: String?
)
