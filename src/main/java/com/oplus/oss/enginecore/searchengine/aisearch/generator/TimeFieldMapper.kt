/*
 * Renders a to-do's times in the row's own time zone as a name-keyed map for
 * CalendarTodoMetadataGenerator.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import com.oplus.oss.common.utils.TimeUtils

object TimeFieldMapper {
    @JvmStatic
    fun buildTimeMap(
        timezone: String?,
        createTime: String?,
        startTime: String?,
        updateTime: String?,
        finishTime: String?,
        remindTimesRaw: List<String>?,
    ): Map<String, Any>? {
        // Without a zone nothing can be formatted, so the whole map is null.
        if (timezone.isNullOrEmpty()) return null

        val map = mutableMapOf<String, Any>()
        map["timezone"] = timezone

        // A key is added only when its value formats to non-null. The update time is stored under
        // lastModifyTime.
        TimeUtils.formatTimestampInZone(createTime, timezone)?.let { map["createTime"] = it }
        TimeUtils.formatTimestampInZone(startTime, timezone)?.let { map["startTime"] = it }
        TimeUtils.formatTimestampInZone(updateTime, timezone)?.let { map["lastModifyTime"] = it }
        TimeUtils.formatTimestampInZone(finishTime, timezone)?.let { map["finishTime"] = it }

        if (!remindTimesRaw.isNullOrEmpty()) {
            // Every raw remind time must format to non-null in this zone, or !! throws.
            val remindTimes =
                remindTimesRaw.map { TimeUtils.formatTimestampInZone(it, timezone)!! }
            map["remindTimes"] = remindTimes
        }

        return map
    }
}
