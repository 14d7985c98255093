package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

/**
 * Logs at debug level, then forwards the event to reportEvent unchanged.
 */
fun aiAskUnregisterAppDataDialogEventTrace(event: AIAskEvent.AIAskUnregisterAppDataDialogEvent) {
    DmpLog.debug("AIAskEvent", "TraceEventTest aiAskUnregisterAppDataDialogEvent $event")
    AIAskEvent.reportEvent(event)
}
