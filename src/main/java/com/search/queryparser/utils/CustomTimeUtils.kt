/*
 * Adjusts parsed time results by search index and calling package. Rule-name lists keyed by the
 * "gallery" index decide whether cancelTimeLimitForCustom tags a ParseTimeInfo's extra Bundle with
 * code 1001 or 1002 under "custom_time_extract", and which rules getIgnoreRules reports.
 * Separately, optimizeTimeInfoByCondition moves times back one day for rules in conditionRule when
 * the local hour is 0 to 3, in a way that depends on the caller's package.
 */
package com.search.queryparser.utils

import android.os.Bundle
import com.search.queryparser.time.ParseTimeInfo
import java.time.LocalDateTime
import java.time.ZoneId

object CustomTimeUtils {

    private const val TAG = "CustomTimeUtils"

    /**
     * 将该时间规则取消年份的限制
     */
    private val DOMESTIC_RULE_NAMES_CANCEL_YEAR_FOR_GALLERY: List<String> = listOf(
        "2.1",
        "2.2",
        "2.2.0",
        "4.2",
        "4.2.0",
        "5.3",
        "5.2.3",
        "5.3.1",
        "5.3.4.1",
        "9.10"
    )

    /**
     * 将该时间规则取消年份和月份的限制
     */
    private val DOMESTIC_RULE_NAMES_CANCEL_YEAR_AND_MONTH_FOR_GALLERY: List<String> = listOf(
        "7.10",
        "9.9"
    )

    /**
     * 画廊中屏蔽时间提取的规则
     */
    private val DOMESTIC_RULE_NAMES_IGNORE_TIME_EXTRACT_FOR_GALLERY: List<String> = listOf(
        "10.1.0",
        "10.1",
        "10.2.0",
        "10.2",
        "10.3.0",
        "10.3"
    )

    /**
     * 将该时间规则取消年份的限制
     */
    private val EXPORT_RULE_NAMES_CANCEL_YEAR_FOR_GALLERY: List<String> = listOf(
        "2.1",
        "2.2",
        "2.3",
        "2.4",
        "2.5.0",
        "2.5",
        "2.6.0",
        "2.6",
        "2.7.0",
        "2.7",
        "2.8",
        "2.9",
        "2.10",
        "2.11",
        "2.12",
        "4.1",
        "9.2"
    )

    /**
     * 将该时间规则取消年份+月份的限制
     */
    private val EXPORT_RULE_NAMES_CANCEL_YEAR_AND_MONTH_FOR_GALLERY: List<String> = listOf()

    /**
     * 将该时间规则屏蔽时间提取
     */
    private val EXPORT_RULE_NAMES_IGNORE_TIME_EXTRACT_FOR_GALLERY: List<String> = listOf(
        "0.1",
        "0.2",
        "0.3",
        "0.4"
    )

    /**
     * Rule names whose results optimizeTimeInfoByCondition may shift back one day.
     */
    private val conditionRule = mutableListOf("7.1.1","7.1.4")

    /**
     * 自定义的取消时间范围的优化
     */
    @JvmStatic
    fun cancelTimeLimitForCustom(timeInfo: ParseTimeInfo?, indexName: String?) {
        // Nothing is returned; the method only replaces timeInfo.extra, and it leaves extra
        // untouched for null info or a null or empty index.
        if (timeInfo == null || indexName.isNullOrEmpty()) {
            return
        }
        val ruleName = timeInfo.ruleName
        // The cancel-year list is checked first, so a rule found in both lists gets 1001; for any
        // index but "gallery" both lists are empty and extra stays as it was.
        if(getCustomRulesWithCancelYear(indexName).contains(ruleName)) {
            // Assigning a new Bundle discards any extra already set on timeInfo.
            timeInfo.extra = Bundle().apply {
                putInt("custom_time_extract", 1001)
            }
        } else if(getCustomRulesWithCancelYearAndMonth(indexName).contains(ruleName)) {
            timeInfo.extra = Bundle().apply {
                putInt("custom_time_extract", 1002)
            }
        }
    }

    /**
     * Only "gallery" gets a non-empty list; every other index, including null, gets an empty list.
     */
    @JvmStatic
    fun getIgnoreRules(indexName: String?) = when (indexName) {
        "gallery" -> DOMESTIC_RULE_NAMES_IGNORE_TIME_EXTRACT_FOR_GALLERY
        else -> listOf()
    }

    @JvmStatic
    private fun getCustomRulesWithCancelYear(indexName:String?) = when (indexName) {
        "gallery" -> DOMESTIC_RULE_NAMES_CANCEL_YEAR_FOR_GALLERY
        else -> mutableListOf<String>()
    }

    @JvmStatic
    private fun getCustomRulesWithCancelYearAndMonth(indexName:String?) = when(indexName) {
        "gallery" -> DOMESTIC_RULE_NAMES_CANCEL_YEAR_AND_MONTH_FOR_GALLERY
        else -> mutableListOf<String>()
    }

    /**
     * Hours 0 through 3 cover 00:00 up to 03:59:59 in the default time zone.
     */
    @JvmStatic
    fun isTimeBetweenMidnightAndFourAM(): Boolean {
        val currentTime = LocalDateTime.now(ZoneId.systemDefault())
        val hour = currentTime.hour
        return hour in 0..3
    }

    @JvmStatic
    fun optimizeTimeInfoByCondition(
        timeInfo: ParseTimeInfo?,
        indexName: String?,
        callingPackage: String?
    ): ParseTimeInfo? {
        // If any argument is null or empty, the input is returned as is, with no shift.
        if (indexName == null || indexName.isEmpty() ||
            callingPackage == null || callingPackage.isEmpty() ||
            timeInfo == null) {
            return timeInfo
        }
        val ruleName = timeInfo.ruleName
        var optimizedTimeInfo = timeInfo.copy()
        val isTimeBetweenMidnightAndFourAM = isTimeBetweenMidnightAndFourAM()
        // Both conditions must hold; otherwise the copy is returned with its times unchanged.
        if(conditionRule.contains(ruleName) && isTimeBetweenMidnightAndFourAM) {
            when (callingPackage) {
                "com.heytap.quicksearchbox" -> {
                    QpLog.i(TAG,"$callingPackage modified, rule[$ruleName]")
                    val startTime = optimizedTimeInfo.startTime.minusDays(1)
                    optimizedTimeInfo = optimizedTimeInfo.copy(
                        startTime = startTime
                    )
                }
                "com.oplus.aimemory","com.dmp.querypaser","com.neutron.dmp.demo" -> {
                    QpLog.i(TAG, "$callingPackage modified, rule[$ruleName]")
                    val startTime = optimizedTimeInfo.startTime.minusDays(1)
                    val endTime = optimizedTimeInfo.endTime.minusDays(1)
                    optimizedTimeInfo = optimizedTimeInfo.copy(
                        startTime = startTime,
                        endTime = endTime
                    )
                }
            }
        }
        return optimizedTimeInfo
    }
}
