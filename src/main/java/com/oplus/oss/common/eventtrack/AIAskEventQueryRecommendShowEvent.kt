/*
 * Masks a source question and its recommended questions under one timestamp-based traceId, then
 * logs and reports them as a QueryRecommendShowEvent and clears that traceId's session.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager

/**
 * 相关问题展示事件
 *
 * @param sourceQuery 原始问题
 * @param recommendQueryList sourceQuery对应的推荐问题
 */
fun queryRecommendShowEvent(
    sourceQuery: String,
    recommendQueryList: String
) {
    // Both texts use this traceId, so they share one masking session until it is cleared.
    val traceId = "${System.currentTimeMillis()}event-trace"
    val sourceQueryInfo = DataMaskManager.getInstance().doDataMask(traceId , sourceQuery, true)
    val recommendList = DataMaskManager.getInstance().doDataMask(traceId , recommendQueryList, true)
    DmpLog.debug("AIAskEvent", "TraceEventTest queryRecommendShowEvent sourceQuery=$sourceQueryInfo, recommendList=$recommendList")
    val questionShowEvent = AIAskEvent.QueryRecommendShowEvent(sourceQueryInfo, recommendList)
    AIAskEvent.reportEvent(questionShowEvent)
    DataMaskManager.getInstance().clearSession(traceId)
}
