/*
 * Turns a query's Bundle into a QueryEvent and reports it. Bundle keys that are missing fall back
 * to defaults. The query text is masked through DataMaskManager under a traceId built from
 * queryId, and that session is cleared after reporting.
 */
package com.oplus.oss.common.eventtrack

import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager

/**
 * 搜索事件
 *
 * @param queryId queryId
 * @param queryParams queryParams
 * @param queryContent queryContent
 * @param duration duration
 * @param resultCode resultCode
 * @param aiAskType aiAskType
 */
fun queryEventTrace(
    queryId: String,
    queryParams: Bundle?,
    queryContent: String?,
    duration: String,
    resultCode: Int,
    aiAskType: String
) {
    val traceId = "${queryId}event-trace"
    val caller = queryParams?.getString("caller") ?: ""
    // Null or empty content skips masking, so the event carries an empty query.
    val query = if (queryContent.isNullOrEmpty()) "" else DataMaskManager.getInstance().doDataMask(traceId, queryContent, true)
    val probeRound = queryParams?.getInt("probeRound") ?: 0
    // Without a queryIdList the value becomes ["not support"], which still goes through
    // trimQueryIdList before the comma join.
    val queryIdList = queryParams?.getStringArrayList("queryIdList") ?: arrayListOf("not support")
    val probeQueryIdList = trimQueryIdList(queryIdList).joinToString(",")
    val userQueryIntent = queryParams?.getString("userQueryIntent") ?: "not support"
    val params = formatSearchParams(queryParams)
    val recommendAttribute = queryParams?.getString("recommendAttribute")
    // Any non-empty recommendAttribute marks the query as double input, and null or "" gives
    // false.
    val isDoubleInput = !recommendAttribute.isNullOrEmpty()
    val queryEvent = AIAskEvent.QueryEvent(
        queryId, duration, caller, query, params, probeRound, probeQueryIdList, userQueryIntent, resultCode, aiAskType, isDoubleInput
    )
    DmpLog.debugMaybeMasked("AIAskEvent", "TraceEventTest queryEvent $queryEvent", false)
    AIAskEvent.reportEvent(queryEvent)
    DataMaskManager.getInstance().clearSession(traceId)
}
