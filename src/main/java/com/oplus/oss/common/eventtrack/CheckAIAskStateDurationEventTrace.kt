/*
 * Packs an AI-ask state check, with its timing, caller and the support and readiness error codes
 * and messages, into a CheckAIStateDuration event, logs it at debug level, then reports it.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

internal suspend fun checkAIAskStateDurationEventTrace(
    timestamp: String,
    duration: String,
    result: Boolean,
    caller: String,
    aiAskSupportErrorCode: String,
    aiAskSupportErrorErrorMsg: String,
    aiAskReadyErrorCode: String,
    aiAskReadyErrorErrorMsg: String
) {
    // The Boolean result is passed in its string form, so true becomes "true"; every other
    // argument is passed through unchanged.
    val checkAIAskStateDurationEvent = AIAskEvent.CheckAIStateDuration(
        timestamp,
        duration,
        result.toString(),
        caller,
        aiAskSupportErrorCode,
        aiAskSupportErrorErrorMsg,
        aiAskReadyErrorCode,
        aiAskReadyErrorErrorMsg,
    )
    DmpLog.debug(
        "AIAskEvent",
        "TraceEventTest checkAIAskStateDurationEvent $checkAIAskStateDurationEvent"
    )
    AIAskEvent.reportEvent(checkAIAskStateDurationEvent)
}
