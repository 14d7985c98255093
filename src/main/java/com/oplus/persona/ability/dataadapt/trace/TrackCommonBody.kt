/*
 * Sends one tracking event by logging the event id, tag and parameters, then passing them with the
 * application context to OplusTrack.onCommon.
 */
package com.oplus.persona.ability.dataadapt.trace

import com.oplus.persona.common.context.AppContext
import com.oplus.persona.common.log.PsnLog
import com.oplus.statistics.OplusTrack

/**
 * 通用埋点发送：
 *
 * @param eventId 埋点事件 ID
 * @param logTag 埋点日志标签
 * @param eventMap 事件参数键值对
 */
internal fun trackCommonBody(eventId: String?, logTag: String, eventMap: Map<String, String>) {
    // Any throwable from logging or sending is caught and logged, so a tracking failure never
    // reaches the caller.
    runCatching {
        PsnLog.debug(
            tag = "BaseDataTracker",
            msg = "track, eventID=$eventId, logTag=$logTag, eventMap=$eventMap"
        )
        OplusTrack.onCommon(AppContext.instance.appContext, logTag, eventId, eventMap)
    }.onFailure {
        PsnLog.errorWithThrowable("BaseDataTracker", "track, error", it)
    }
}
