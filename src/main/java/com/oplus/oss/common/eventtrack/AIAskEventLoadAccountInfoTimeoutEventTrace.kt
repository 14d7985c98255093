/*
 * Builds a LoadAccountTimeoutError with the fixed code "loadAccountTimeout" and the caller's
 * errorInfo, then logs it and reports it once per call.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

/**
 * loadAccountInfoTimeoutEvent事件
 *
 * @param queryID queryID
 * @param errorInfo errorInfo
 */
fun loadAccountInfoTimeoutEventTrace(queryID: String, errorInfo: String) {
    val loadAccountTimeoutError = AIAskEvent.LoadAccountTimeoutError(queryID, "loadAccountTimeout", errorInfo)
    DmpLog.debug("AIAskEvent", "TraceEventTest classifyQueryEvent $loadAccountTimeoutError")
    AIAskEvent.reportEvent(loadAccountTimeoutError)
}
