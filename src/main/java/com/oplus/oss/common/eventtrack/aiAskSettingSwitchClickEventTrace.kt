/*
 * Logs the settings switch click event at debug level, then forwards it unchanged to reportEvent.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

fun aiAskSettingSwitchClickEventTrace(event: AIAskEvent.AIAskSettingSwitchClickEvent) {
    DmpLog.debug("AIAskEvent", "TraceEventTest aiSearchSettingSwitchClickEvent $event")
    AIAskEvent.reportEvent(event)
}
