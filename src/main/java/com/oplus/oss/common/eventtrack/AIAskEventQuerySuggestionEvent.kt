/*
 * Masks the suggested keyword list under a timestamp-based traceId, then logs and reports it as a
 * QuerySuggestionEvent.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager

/**
 * 搜索建议关键词展示事件
 *
 * @param recommendList 推荐的关键词列表
 */
fun querySuggestionEvent(
    recommendList: String
) {
    val traceId = "${System.currentTimeMillis()}event-trace"
    val recommendQueryList = DataMaskManager.getInstance().doDataMask(traceId, recommendList, true)
    DmpLog.debug("AIAskEvent", "TraceEventTest querySuggestionEvent $recommendQueryList")
    val keywordShowEvent = AIAskEvent.QuerySuggestionEvent(recommendQueryList)
    AIAskEvent.reportEvent(keywordShowEvent)
    // The session is cleared last, so masking state from this call is not kept.
    DataMaskManager.getInstance().clearSession(traceId)
}
