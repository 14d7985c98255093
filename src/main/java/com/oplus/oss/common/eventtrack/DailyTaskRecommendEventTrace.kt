/*
 * Reports the shared AIAskEvent.extraInfo as text in a daily task recommendation event, then
 * clears it so the next report starts empty.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

internal suspend fun dailyTaskRecommendEventTrace() {
    DmpLog.debug("AIAskEvent", "TraceEventTest dailyTaskRecommendEvent ${AIAskEvent.extraInfo}")
    AIAskEvent.reportEvent(
        AIAskEvent.DailyTaskRecommendStateEvent(AIAskEvent.extraInfo.toString())
    )
    AIAskEvent.extraInfo.clear()
}
