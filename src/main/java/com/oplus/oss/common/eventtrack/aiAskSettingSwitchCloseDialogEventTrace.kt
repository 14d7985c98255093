package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

/**
 * Writes a debug log, then passes the caller's event to reportEvent as is.
 */
fun aiAskSettingSwitchCloseDialogEventTrace(event: AIAskEvent.AIAskSettingSwitchCloseDialogEvent) {
    DmpLog.debug("AIAskEvent", "TraceEventTest aiSearchSettingSwitchCloseDialogEvent $event")
    AIAskEvent.reportEvent(event)
}
