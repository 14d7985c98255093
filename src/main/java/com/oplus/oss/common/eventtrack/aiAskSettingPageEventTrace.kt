package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

/**
 * Logs at debug level, then forwards the event to reportEvent unchanged.
 */
fun aiAskSettingPageEventTrace(event: AIAskEvent.AIAskSettingPageEvent) {
    DmpLog.debug("AIAskEvent", "TraceEventTest aiSearchSettingPageEvent $event")
    AIAskEvent.reportEvent(event)
}
