/*
 * Reports the first-word result of an LLM response. A duration below 40_000 sends an
 * LlmResponseStartEvent that carries the duration as a string; any larger duration sends a
 * first-word timeout error instead.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

/**
 * llmResponseStartEvent事件
 *
 * @param firstWordDuration firstWordDuration
 * @param queryId queryId
 */
fun llmResponseStartEventTrace(
    firstWordDuration: Long,
    queryId: String,
    timeStamp: String,
    errorCode: String,
    errorMsg: String,
    isBillScene: Boolean
) {
    // Boundary example: 39_999 takes this branch and reports "39999", while 40_000 or more reports
    // only the timeout error, which leaves out timeStamp, errorCode, errorMsg and isBillScene.
    if (firstWordDuration < 40_000) {
        // 正常流程
        val llmResponseStartEvent = AIAskEvent.LlmResponseStartEvent(
            queryId, timeStamp, errorCode, errorMsg, firstWordDuration.toString(), isBillScene
        )
        DmpLog.debug("AIAskEvent", "TraceEventTest llmResponseStartEvent $llmResponseStartEvent")
        AIAskEvent.reportEvent(llmResponseStartEvent)
    } else {
        // 首字超时错误
        val firstWordTimeoutError = AIAskEvent.AIAskFirstWordTimeoutError(
            queryId, "firstWordTimeout", "duration=$firstWordDuration"
        )
        DmpLog.debug("AIAskEvent", "TraceEventTest firstWordTimeoutError $firstWordTimeoutError")
        AIAskEvent.reportEvent(firstWordTimeoutError)
    }
}
