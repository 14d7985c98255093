/*
 * Reports a QueryScopeEvent from the query Bundle, and a missing Bundle or queryId key gives an
 * empty queryId.
 */
package com.oplus.oss.common.eventtrack

import android.os.Bundle

/**
 * 搜索范围事件
 *
 * @param queryParams 参数
 */
fun queryScopeEventTrace(queryParams: Bundle?) {
    val queryId = queryParams?.getString("queryId") ?: ""
    val params = formatSearchParams(queryParams)
    val queryScopeEvent = AIAskEvent.QueryScopeEvent(queryId, params)
    AIAskEvent.reportEvent(queryScopeEvent)
}
