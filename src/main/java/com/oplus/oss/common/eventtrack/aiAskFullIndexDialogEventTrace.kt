package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

/**
 * Writes a debug log first, then hands the caller's event to reportEvent unaltered.
 */
fun aiAskFullIndexDialogEventTrace(event: AIAskEvent.AIAskFullIndexDialogEvent) {
    DmpLog.debug("AIAskEvent", "TraceEventTest aiSearchSettingSwitchCloseDialogEvent $event")
    AIAskEvent.reportEvent(event)
}
