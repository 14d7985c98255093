/*
 * Reorders fused search results by time when the query keyword fully matches a meaningless-word
 * rule that carries a time sort method. This applies only to the file, configured note, AI memory
 * and calendar indexes. sort finds the first matching rule with a method. sortByMethod then reads
 * each document's time from the brief field chosen by getBriefTimeFieldId, converts it with
 * toEpochMillis, splits the documents around the current time and rebuilds the list. A missing
 * record cursor, a non-numeric time or an unknown method returns the input list unchanged.
 */
package com.oplus.oss.enginecore.searchengine.combine

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.storageengine.DatabaseManager

/**
 * 关键词命中无意义词规则且规则指定了时间排序方式时，
 * 对文件、笔记、AI记忆、日历索引的结果集按该方式进行时间重排序
 */
object ForceTimeSorter {

    /**
     * 对所给的[fusedList]进行时间排序处理
     * @param searchContext 搜索上下文
     * @param fusedList 排序融合结果集
     *
     * @return 按照指定时间排序方式调整过后的结果集
     */
    fun sort(searchContext: SearchContext, fusedList: CombinedResultList): CombinedResultList {
        with(searchContext.syntaxRequest) {
            val noteResource = ConfigManager.getNoteResource()
            // The note index name comes from config. Any other index skips rule matching and falls
            // through to return the list untouched.
            if (index == "file" || index == noteResource || index == "com.oplus.aimemory#donate_AIMemory" || index == "calendar") {
                val patterns = ConfigManager.getInstance().ruleConfig.getMeaninglessWordCheckRule().patterns
                var ruleHit = false
                var timeSortMethod = ""

                patterns?.let {
                    for (pattern in patterns) {
                        // The anchors force the rule's pattern to match the whole keyword. For
                        // example, the pattern "test" matches "test" but not "tests".
                        val regex = Regex("^${pattern.regex}$")

                        if (regex.find(keyword) != null) {
                            timeSortMethod = pattern.timeSortMethod

                            // A matching rule with an empty method does not stop the scan, so the
                            // first matching pattern that has a non-empty method wins.
                            if (timeSortMethod.isNotEmpty()) {
                                ruleHit = true
                                break
                            }
                        }
                    }
                }

                if (ruleHit) {
                    return if (timeSortMethod.isEmpty()) {
                        fusedList
                    } else {
                        sortByMethod(fusedList, searchContext, timeSortMethod)
                    }
                }
            }

            return fusedList
        }
    }

    /**
     * 将时间值转换为毫秒
     */
    fun toEpochMillis(resource: String, time: Any): Long {
        // Only numbers convert, and anything else yields 0. File index times are in seconds, so
        // 1700 becomes 1700000. Other resources are taken as milliseconds already.
        if (time is Number) {
            return if (resource == "file") {
                // 文件索引时间单位为秒
                time.toLong() * 1000
            } else {
                time.toLong()
            }
        }
        return 0L
    }

    /**
     * 根据资源名称获取指定brief配置id.
     */
    fun getBriefTimeFieldId(resource: String): Int {
        val resourceConfig = ConfigManager.getInstance().getIndexConfig(resource)

        // Both note resources read update_time, calendar and file read briefTime, and AI memory
        // reads createdTime. Any other name throws IllegalArgumentException, and neither
        // sortByMethod nor sort catches it.
        return when (resource) {
            "com.oneplus.note#note" -> {
                resourceConfig.getBriefFieldId("update_time")
            }

            "com.coloros.note#note" -> {
                resourceConfig.getBriefFieldId("update_time")
            }

            "calendar" -> {
                resourceConfig.getBriefFieldId("briefTime")
            }

            "file" -> {
                resourceConfig.getBriefFieldId("briefTime")
            }

            "com.oplus.aimemory#donate_AIMemory" -> {
                resourceConfig.getBriefFieldId("createdTime")
            }

            else -> throw IllegalArgumentException("resource:[$resource] not supported!")
        }

    }

    /**
     * 根据指定的时间排序方式做结果集的时间重排序动作
     */
    private fun sortByMethod(
        fusedList: CombinedResultList,
        context: SearchContext,
        timeSortMethod: String
    ): CombinedResultList {
        val resource = context.syntaxRequest.index
        DmpLog.info(
            "ForceTimeSorterHandler",
            "resource: [$resource] use [$timeSortMethod] method, length: [${fusedList.size}]"
        )
        // The resource id and the brief field id together select the stored column with each
        // document's time. The field id is narrowed to Short for getRecord.
        val resourceID = ConfigManager.getInstance().getResourceId(resource)
        val briefFieldId = getBriefTimeFieldId(resource!!)
        with(DatabaseManager.instance) {
            // Without a record cursor no time can be read, so the fused list is returned as it
            // came.
            val recordCursor = getRecord(resourceID, briefFieldId.toShort()) ?: return fusedList
            // The clock is read once, so every document is split against the same instant.
            val currentTimeMillis = System.currentTimeMillis()

            val arrayWithTimeValue = ArrayList<Pair<Long, CombineDocInfo>>()
            fusedList.forEach { combineDoc ->
                val docId =
                    if (combineDoc.sortRank >= 0)
                        combineDoc.sortRank
                    else combineDoc.docId

                // The time is looked up by the same id rule used by the combiners: sortRank when
                // it is non-negative, otherwise docId.
                val timeValue = recordCursor[docId]

                if (timeValue is Number) {
                    val timeValue2Long = toEpochMillis(resource,timeValue)

                    arrayWithTimeValue.add(Pair(timeValue2Long, combineDoc))
                } else {
                    DmpLog.error(
                        "ForceTimeSorterHandler",
                        "brief value for [$resource] is invalid"
                    )
                    // A single non-numeric time aborts the whole reorder, so a partly time-sorted
                    // list is never produced.
                    return fusedList
                }
            }

            // asc: 早于当前时间的结果；desc: 不早于当前时间的结果
            val (asc, desc) = arrayWithTimeValue.partition { pair -> pair.first < currentTimeMillis }


            // Example with now = 100 and fused times 50, 130, 80, 200. sortAscendingByTime gives
            // 130, 200, 50, 80. sortDescendingByTime gives 80, 50, 130, 200.
            // sortByAbsoluteTimeDifference gives 80, 130, 50, 200 (distances 20, 30, 50, 100). A
            // time equal to now counts as not earlier.
            val sortedRanks = when (timeSortMethod) {
                "sortAscendingByTime" -> {
                    // 不早于当前时间的结果按时间升序在前，早于当前时间的结果在后
                    val ascSorted = desc.sortedWith(AscendingTimeComparator())
                    // Past results are not re-sorted and keep their fused relative order.
                    val descSorted = asc
                    ascSorted.map { it.second } + descSorted.map { it.second }
                }

                "sortDescendingByTime" -> {
                    // 早于当前时间的结果按时间降序在前，不早于当前时间的结果在后
                    val ascSorted = asc.sortedWith(DescendingTimeComparator())
                    // Future results are not re-sorted and keep their fused relative order.
                    val descSorted = desc
                    ascSorted.map { it.second } + descSorted.map { it.second }
                }

                "sortByAbsoluteTimeDifference" -> {
                    // 全体混排，按与现在时间的绝对差距排序
                    arrayWithTimeValue.sortedWith(AbsoluteTimeDiffComparator()).map { it.second }

                }

                else -> {
                    // An unrecognised method name leaves the list unchanged.
                    return fusedList
                }
            }

            // The reordered documents are wrapped back into a CombinedResultList built from the
            // search context.
            return CombinedResultList.fromContext(context, sortedRanks)
        }
    }

}
