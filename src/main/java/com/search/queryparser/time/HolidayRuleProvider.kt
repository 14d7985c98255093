/*
 * Turns holiday names found in query text into concrete date-time ranges. At construction it reads
 * the holiday table from the EnResourceManager singleton and converts each holiday's TimeRange
 * list into start/end LocalDateTime pairs. It then builds six regex-driven TimeRule entries whose
 * patterns embed every holiday name, and getRules hands that list to the caller, or null when no
 * holidays were loaded. Each rule's callback resolves a year, picks the holiday span that starts
 * in that year, and may shift the range to the week before or after the holiday.
 */
package com.search.queryparser.time

import com.search.queryparser.init.EnResourceManager
import com.search.queryparser.utils.TimeRange
import java.time.LocalDateTime

/**
 * Implements IRuleProvider; all state is fixed at construction, so an instance reflects the
 * holiday table as it was read at that moment.
 */
class HolidayRuleProvider : IRuleProvider {
    companion object {
        const val TAG = "HolidayRuleProvider"
    }
    /**
     * Holiday name mapped to its date spans, in the order the resource manager supplies them; it
     * is replaced in init, and whether it is empty alone decides if getRules returns null.
     */
    private var holidays = LinkedHashMap<String, List<TimeRange>>()
    /**
     * Same keys as holidays, with each span turned into a start at midnight of its first day and
     * an exclusive end at midnight after its last day. Callbacks filter a name's spans by the year
     * of their start and take element 0, so if no span starts in the target year the list is empty
     * and indexing throws IndexOutOfBoundsException.
     */
    private val holidayData: HashMap<String, List<Pair<LocalDateTime, LocalDateTime>>>
    /**
     * Ordered so that, for each year style, the form with a before/after mark comes ahead of the
     * bare form. Each callback reports startIdx and endIdx as the inclusive first and last
     * character indices of the whole match, with matchType PUBLICHOLIDAY.
     */
    private val holidayTimeRuleList: List<TimeRule>
    private val holidayPattern: String;

    /**
     * Rules 10.1.x add the offset that TimeStringUtils.yearToInt gives for 大前/前/去/明/今/本/后/大后 to
     * the current year. Rules 10.2.x read a written year from 2021 to 2029, where a two-digit
     * 21–29 gains 2000 (23年 gives 2023), and (?<!\d) rejects digits that follow another digit.
     * Rules 10.3.x use the current year, and (?<!年) leaves text right after 年 to the year rules,
     * so 去年春节 is not also read as this year's. LocalDateTime.now() is read each time a callback
     * runs, not at construction.
     */
    init {
        // Must be assigned before holidayData and holidayPattern are derived, since both read from
        // it.
        holidays = EnResourceManager.getInstance().holidays
        // mapValues keeps the key order and toMap into a LinkedHashMap carries it on, so
        // holidayPattern lists names in the same order as the resource data.
        holidayData = holidays.mapValues {
            it.value.map { timeRange -> timeRange.toLocalDateTimePair() }
        }.toMap(LinkedHashMap())
        // Names joined with | form a regex alternation that is inserted as-is into every rule
        // pattern. Because alternatives are tried left to right, when one name is a prefix of
        // another at the same position, the earlier-listed one is taken whenever the rest of the
        // pattern still fits.
        holidayPattern = holidayData.keys.toSet().joinToString(separator = "|")
        // Mark handling shared by 10.1.0, 10.2.0 and 10.3.0: 前, 之前 and 以前 give the seven days
        // ending one minute before the holiday starts; 后, 之后 and 以后 give the seven days from its
        // exclusive end; 前后 spans both. For a span from 2024-02-10 to 2024-02-17, 前 yields 02-03
        // 00:00 to 02-09 23:59, 后 yields 02-18 00:00 to 02-24 23:59, and the bare forms yield
        // 02-10 00:00 to 02-17 23:59. Two-character marks are listed before 前 and 后 so that 前后 is
        // not cut short.
        holidayTimeRuleList = listOf(
            // 大前年春节前
            TimeRule(
                name = "10.1.0",
                regex = "(大前|前|去|明|今|本|后|大后)年($holidayPattern)(以前|之前|之后|以后|前后|前|后)".toRegex(),
                parseTimeInfo = { matchResult ->
                    val (yearPrefix, festivalName, festivalMark) = matchResult.destructured
                    val year: Int = TimeStringUtils.yearToInt(yearPrefix) + LocalDateTime.now().year
                    val holidayTimePairList = holidayData[festivalName]?.filter { it.first.year == year }
                        ?: throw IllegalArgumentException("Unexpected value")
                    val holidayTimePair = when (festivalMark) {
                        "前" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].first.minusMinutes(1)
                        )

                        "后" -> Pair(
                            holidayTimePairList[0].second,
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        "之前" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].first.minusMinutes(1)
                        )

                        "之后" -> Pair(
                            holidayTimePairList[0].second,
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        "以前" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].first.minusMinutes(1)
                        )

                        "以后" -> Pair(
                            holidayTimePairList[0].second,
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        "前后" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        else -> Pair(
                            holidayTimePairList[0].first,
                            holidayTimePairList[0].second.minusMinutes(1)
                        )
                    }

                    ParseTimeInfo(
                        startTime = holidayTimePair.first,
                        endTime = holidayTimePair.second,
                        startIdx = matchResult.range.first,
                        endIdx = matchResult.range.last,
                        ruleName = "10.1.0",
                        matchType = "PUBLICHOLIDAY"
                    )
                }
            ),
            // 去年春节
            TimeRule(
                name = "10.1",
                regex = "(大前|前|去|明|今|本|后|大后)年($holidayPattern)".toRegex(),
                parseTimeInfo = { matchResult ->
                    val (yearPrefix, festivalName) = matchResult.destructured
                    val year: Int = TimeStringUtils.yearToInt(yearPrefix) + LocalDateTime.now().year
                    val holidayTimePairList = holidayData[festivalName]?.filter { it.first.year == year }
                        ?: throw IllegalArgumentException("Unexpected value")
                    val holidayTimePair =
                        Pair(
                            holidayTimePairList[0].first,
                            holidayTimePairList[0].second.minusMinutes(1)
                        )
                    ParseTimeInfo(
                        startTime = holidayTimePair.first,
                        endTime = holidayTimePair.second,
                        startIdx = matchResult.range.first,
                        endIdx = matchResult.range.last,
                        ruleName = "10.1",
                        matchType = "PUBLICHOLIDAY"
                    )
                }
            ),
            // 2021春节 以前
            TimeRule(
                name = "10.2.0",
                regex = "(?<!\\d)(202[1-9]|2[1-9])年($holidayPattern)(以前|之前|之后|以后|前后|前|后)".toRegex(),
                parseTimeInfo = { matchResult ->
                    val (yearPrefix, festivalName, festivalMark) = matchResult.destructured
                    val year: Int = if (yearPrefix.length == 2) yearPrefix.toInt() + 2000 else yearPrefix.toInt()
                    val holidayTimePairList = holidayData[festivalName]?.filter { it.first.year == year }
                        ?: throw IllegalArgumentException("Unexpected value")
                    val holidayTimePair = when (festivalMark) {
                        "前" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].first.minusMinutes(1)
                        )

                        "后" -> Pair(
                            holidayTimePairList[0].second,
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        "之前" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].first.minusMinutes(1)
                        )

                        "之后" -> Pair(
                            holidayTimePairList[0].second,
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        "以前" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].first.minusMinutes(1)
                        )

                        "以后" -> Pair(
                            holidayTimePairList[0].second,
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        "前后" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        else -> Pair(
                            holidayTimePairList[0].first,
                            holidayTimePairList[0].second.minusMinutes(1)
                        )
                    }

                    ParseTimeInfo(
                        startTime = holidayTimePair.first,
                        endTime = holidayTimePair.second,
                        startIdx = matchResult.range.first,
                        endIdx = matchResult.range.last,
                        ruleName = "10.2.0",
                        matchType = "PUBLICHOLIDAY"
                    )
                }
            ),
            // 2021春节
            TimeRule(
                name = "10.2",
                regex = "(?<!\\d)(202[1-9]|2[1-9])年($holidayPattern)".toRegex(),
                parseTimeInfo = { matchResult ->
                    val (yearPrefix, festivalName) = matchResult.destructured
                    val year: Int = if (yearPrefix.length == 2) yearPrefix.toInt() + 2000 else yearPrefix.toInt()
                    val holidayTimePairList = holidayData[festivalName]?.filter { it.first.year == year }
                        ?: throw IllegalArgumentException("Unexpected value")
                    val holidayTimePair = Pair(
                        holidayTimePairList[0].first,
                        holidayTimePairList[0].second.minusMinutes(1)
                    )
                    ParseTimeInfo(
                        startTime = holidayTimePair.first,
                        endTime = holidayTimePair.second,
                        startIdx = matchResult.range.first,
                        endIdx = matchResult.range.last,
                        ruleName = "10.2",
                        matchType = "PUBLICHOLIDAY"
                    )
                }
            ),
            // 春节前 今年默认
            TimeRule(
                name = "10.3.0",
                regex = "(?<!年)($holidayPattern)(以前|之前|之后|以后|前后|前|后)".toRegex(),
                parseTimeInfo = { matchResult ->
                    val (festivalName, festivalMark) = matchResult.destructured
                    val year: Int = LocalDateTime.now().year
                    val holidayTimePairList = holidayData[festivalName]?.filter { it.first.year == year }
                        ?: throw IllegalArgumentException("Unexpected value")
                    val holidayTimePair = when (festivalMark) {
                        "前" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].first.minusMinutes(1)
                        )

                        "后" -> Pair(
                            holidayTimePairList[0].second,
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        "之前" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].first.minusMinutes(1)
                        )

                        "之后" -> Pair(
                            holidayTimePairList[0].second,
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        "以前" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].first.minusMinutes(1)
                        )

                        "以后" -> Pair(
                            holidayTimePairList[0].second,
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        "前后" -> Pair(
                            holidayTimePairList[0].first.minusDays(7),
                            holidayTimePairList[0].second.plusDays(7).minusMinutes(1)
                        )

                        else -> Pair(
                            holidayTimePairList[0].first,
                            holidayTimePairList[0].second.minusMinutes(1)
                        )
                    }

                    ParseTimeInfo(
                        startTime = holidayTimePair.first,
                        endTime = holidayTimePair.second,
                        startIdx = matchResult.range.first,
                        endIdx = matchResult.range.last,
                        ruleName = "10.3.0",
                        matchType = "PUBLICHOLIDAY"
                    )
                }
            ),
            // 单节日实体 今年默认
            TimeRule(
                name = "10.3",
                regex = "(?<!年)($holidayPattern)".toRegex(),
                parseTimeInfo = { matchResult ->
                    val (festivalName) = matchResult.destructured
                    val year: Int = LocalDateTime.now().year
                    val holidayTimePairList = holidayData[festivalName]?.filter { it.first.year == year }
                        ?: throw IllegalArgumentException("Unexpected value")
                    val holidayTimePair = Pair(
                        holidayTimePairList[0].first,
                        holidayTimePairList[0].second.minusMinutes(1)
                    )

                    ParseTimeInfo(
                        startTime = holidayTimePair.first,
                        endTime = holidayTimePair.second,
                        startIdx = matchResult.range.first,
                        endIdx = matchResult.range.last,
                        ruleName = "10.3",
                        matchType = "PUBLICHOLIDAY"
                    )
                }
            )
        )
    }

    /**
     * The start is built from the first element of each year, month and day pair and the end from
     * the second, both at midnight. The end is then moved one day past the last day, so the pair
     * is half-open, which is why callbacks subtract one minute to reach 23:59 of the last day.
     * LocalDateTime.of throws DateTimeException for an invalid date such as month 13.
     */
    private fun TimeRange.toLocalDateTimePair(): Pair<LocalDateTime, LocalDateTime> {
        val startTime = LocalDateTime.of(
            this.yearRange.first.toInt(),
            this.monthRange.first.toInt(),
            this.dayRange.first.toInt(),
            0,
            0
        )
        // plusDays handles month and year rollover, so a last day of 2024-12-31 gives an end of
        // 2025-01-01 00:00.
        val endTime = LocalDateTime.of(
            this.yearRange.second.toInt(),
            this.monthRange.second.toInt(),
            this.dayRange.second.toInt(),
            0,
            0
        ).plusDays(1)
        return Pair(startTime, endTime)
    }

    /**
     * Returns null instead of a list when the resource data had no holidays, so callers must
     * handle null; otherwise it returns the same list instance on every call.
     */
    override fun getRules(): List<TimeRule>? {
        if(holidays.isEmpty()){
            return null
        }
       return holidayTimeRuleList
    }
}
