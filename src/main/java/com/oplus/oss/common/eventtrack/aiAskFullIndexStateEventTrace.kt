/*
 * Logs the full-index state event at debug level, then forwards it unchanged to reportEvent.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

fun aiAskFullIndexStateEventTrace(event: AIAskEvent.AIAskFullIndexStateEvent) {
    DmpLog.debug("AIAskEvent", "TraceEventTest aiAskFullIndexStateEvent $event")
    AIAskEvent.reportEvent(event)
}
