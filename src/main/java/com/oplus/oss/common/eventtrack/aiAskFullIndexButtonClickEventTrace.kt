package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

/**
 * Logs the event at debug level, then passes it unchanged to reportEvent.
 */
fun aiAskFullIndexButtonClickEventTrace(event: AIAskEvent.AIAskFullIndexButtonClickEvent) {
    DmpLog.debug("AIAskEvent", "TraceEventTest aiAskUnregisterAppDataDialogEvent $event")
    AIAskEvent.reportEvent(event)
}
