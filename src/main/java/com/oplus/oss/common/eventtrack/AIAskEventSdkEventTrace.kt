/*
 * Dispatches an SDK Bundle by its buriedCategory string to one of three AIAsk events, and any
 * other or missing category reports nothing. A StatusHandleEvent is checked against the card type
 * and status kept from the previous StatusHandleEvent call, so the order of calls decides what
 * gets reported.
 */
package com.oplus.oss.common.eventtrack

import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog

/**
 * AIAsk SDK的事件，按buriedCategory分发
 *
 * stateTimeout: timeoutInfo
 * StatusHandleEvent: queryId cardType cardStatus SDKVersion
 * StateChangedExceptionEvent: StateChangedErrorCode currentTimeStamp
 *
 * @param bundle bundle
 */
fun sdkEventTrace(bundle: Bundle) {
    when (bundle.getString("buriedCategory")) {
        "StatusHandleEvent" -> {
            val queryID = bundle.getString("queryId") ?: ""
            val cardType = bundle.getString("cardType") ?: ""
            val cardStatus = bundle.getString("cardStatus") ?: ""
            val version = bundle.getString("SDKVersion") ?: ""
            val statusHandleEvent = AIAskEvent.StatusHandleEvent(queryID, cardType, cardStatus, version)
            DmpLog.debug("AIAskEvent", "TraceEventTest statusHandleEvent: $statusHandleEvent")
            // 已有上一次记录且卡片类型与状态都未变化时
            if (lastQueryId != null && lastCardType == cardType && lastCardStatus == cardStatus) {
                // 不上报
            } else {
                AIAskEvent.reportEvent(statusHandleEvent)
            }
            // The last values are updated whether or not the event was reported.
            lastQueryId = queryID
            lastCardType = cardType
            lastCardStatus = cardStatus
        }

        "StateChangedExceptionEvent" -> {
            val currentTimeStamp = bundle.getString("currentTimeStamp") ?: ""
            val stateChangedExceptionEvent =
                AIAskEvent.StateChangedExceptionEvent(currentTimeStamp, bundle.getInt("StateChangedErrorCode"))
            DmpLog.debug("AIAskEvent", "TraceEventTest stateChangedExceptionEvent: $stateChangedExceptionEvent")
            AIAskEvent.reportEvent(stateChangedExceptionEvent)
        }

        "stateTimeout" -> {
            // timeoutInfo is passed on unchanged and may be null.
            val sdkStateTimeoutEvent = AIAskEvent.SDKStateTimeoutErrorEvent(bundle.getString("timeoutInfo"))
            DmpLog.debug("AIAskEvent", "TraceEventTest SDKStateTimeoutEvent: $sdkStateTimeoutEvent")
            AIAskEvent.reportEvent(sdkStateTimeoutEvent)
        }
    }
}
