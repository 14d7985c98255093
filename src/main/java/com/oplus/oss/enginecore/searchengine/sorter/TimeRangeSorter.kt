/*
 * Orders combined docs by whether their stored time falls inside the given time ranges. The
 * comparator resolves each doc to a record id and reads its raw time from a brief record cursor.
 * It converts that time to epoch millis and maps it to 1 when inside the ranges and 0 otherwise.
 * Comparing these flags places out-of-range docs before in-range ones in an ascending sort.
 */
package com.oplus.oss.enginecore.searchengine.sorter

import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.RecordCursor
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.ForceTimeSorter
import com.oplus.oss.enginecore.searchengine.filter.GeneralBriefLoader
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.search.queryparser.utils.TimeRangeList

class TimeRangeSorter(
    private val resource: String,
    field: String,
    private val timeRange: TimeRangeList
) : GeneralBriefLoader(field), ISorter {
    /**
     * Opened on first use, so the resource id and the time-field id are looked up only once
     * comparing begins.
     */
    private val brief: RecordCursor by lazy {
        val resId = ConfigManager.getInstance().getResourceId(resource)
        val briefId = ForceTimeSorter.getBriefTimeFieldId(resource)
        DatabaseManager.getInstance().getRecord(resId, briefId.toShort())
    }

    private fun isInRanges(candidate: Long, ranges: TimeRangeList): Long {
        return if (FallbackValues.isInTimeRange(candidate, ranges)) 1L else 0L
    }

    override val comparator: Comparator<CombineDocInfo>
        get() = Comparator { o1, o2 ->
            // 乱序sortRank展开
            val id = if (o1.sortRank < 0) o1.docId else o1.sortRank
            val another = if (o2.sortRank < 0) o2.docId else o2.sortRank
            // A missing brief value becomes 0 before conversion; two docs that are both in range
            // compare as 1 against 1, giving 0 (equal).
            isInRanges(
                ForceTimeSorter.toEpochMillis(resource, brief.get(id) ?: 0),
                timeRange
            )
                .compareTo(
                    isInRanges(
                        ForceTimeSorter.toEpochMillis(
                            resource,
                            brief.get(another) ?: 0
                        ), timeRange
                    )
                )
        }
}
