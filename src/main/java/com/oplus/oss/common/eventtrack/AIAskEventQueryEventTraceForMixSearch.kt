/*
 * Reports a QueryEvent for mixSearchV2 requests, reading the caller package and a JSON request
 * string from the Bundle. Only queryId, package, masked query text and aiAskType are set.
 */
package com.oplus.oss.common.eventtrack

import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager
import org.json.JSONObject

/**
 * 搜索事件 searchType mixSearchV2
 *
 * @param queryId queryId
 * @param requestParams requestParams
 */
fun queryEventTraceForMixSearch(queryId: String, requestParams: Bundle) {
    val traceId = "${queryId}event-trace"
    val callerPackageName = requestParams.getString("callingPackage") ?: ""

    val requestInfo = requestParams.getString("request") ?: ""
    var queryContent: String = ""
    // An absent or empty request leaves queryContent empty. Otherwise originQuery is read from the
    // JSON and masked under traceId.
    if (requestInfo.isNotEmpty()) {
        val jsonRequest = JSONObject(requestInfo)
        val originQuery = jsonRequest.getString("originQuery")
        queryContent = DataMaskManager.getInstance().doDataMask(traceId, originQuery!!, true)
    }
    // 其余字段使用QueryEvent的默认值
    val queryEvent =
        AIAskEvent.QueryEvent(
            queryId,
            packageName = callerPackageName,
            queryContent = queryContent,
            aiAskType = "mixSearchV2"
        )
    DmpLog.debug("AIAskEvent", "TraceEventTest queryEvent $queryEvent")
    AIAskEvent.reportEvent(queryEvent)
    // Clearing comes after reporting, so the masking session for traceId lasts only for this call.
    DataMaskManager.getInstance().clearSession(traceId)
}
