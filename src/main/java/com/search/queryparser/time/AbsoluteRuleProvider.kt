/*
 * Holds the table of absolute time rules for Chinese query text. Each TimeRule pairs an id with a
 * regex and a handler that turns a match into a ParseTimeInfo. Only rule 0.0.1 has its handler
 * written inline; every other entry hands its match to a separately defined rule object. getRules
 * returns this list unchanged for whatever consumer runs the rules.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 绝对语义时间的规则表
 **/
class AbsoluteRuleProvider : IRuleProvider {

    /**
     * Built once per provider, so every regex is compiled when the provider is constructed. Longer
     * variants come before their shorter counterparts: 3.2.0 before 3.2, 3.3.0 before 3.3, 4.2.0
     * before 4.2, 6.2.0 before 6.2 and 6.3.0 before 6.3. Most numeric patterns open with (?<!\d)
     * so that a match cannot start in the middle of a longer number. The lookaheads on 6.1.0 and
     * 6.1 reject 前, 后 and the listed festival names that follow 年. Rule 6.1 also refuses a year
     * preceded by 前 or 后.
     */
    private val absoluteTimeRuleList = listOf(

        TimeRule("0.0.1",
                ("(?<!\\d)([1-9]?[0-9])年([前后])(1[0-2]|[1-9])?(月)?的?今天").toRegex()) { matcher ->
            val destructured = matcher.destructured
            // Only the first three groups are taken: the year count, the 前/后 flag and the optional
            // month. The trailing 月 group is ignored. If the optional month group does not match,
            // Kotlin hands back an empty string rather than null, which is why the month check
            // below uses isNullOrEmpty.
            val (yearStr, beforeAfterFlag, monthStr) = destructured
            // yearStr comes from [1-9]?[0-9], so it is always a number from 0 to 99 and the
            // conversion cannot fail.
            val year = yearStr.toLong()
            // 指定了月份时，按当前月份与目标月份之差回退
            val month =
                    if (!monthStr.isNullOrEmpty()) LocalDateTime.now().monthValue - monthStr.toInt() else 0
            // Starts at midnight of the current day, dropping the time of day, so the result is a
            // whole-day range.
            var startTime = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
            // Both branches subtract the same month offset, so the month is placed relative to the
            // current month whatever the direction. Example: it is now August and the query is
            // 3年前5月的今天. The offset is 8 − 5 = 3, so the start is today minus 3 years minus 3
            // months. If the target month is later than the current one, say May now and 8月, the
            // offset is −3, and minusMonths(−3) moves the date forward 3 months.
            startTime = if (TimeStringUtils.isBefore(beforeAfterFlag)) {
                startTime.minusYears(year).minusMonths(month.toLong())
            } else {
                startTime.plusYears(year).minusMonths(month.toLong())
            }
            // The end is 23:59 of the same day, so the range covers the whole day at minute
            // precision.
            val endTime = startTime.plusDays(1L).minusMinutes(1L)
            // Both indices come from the match range, which is inclusive. For a match over
            // characters 4 to 10, the start is 4 and the end is 10, not 11.
            val startIndex = matcher.range.first
            val endIndex = matcher.range.last
            // The id repeats the TimeRule id given above, and the result is labelled ABSOLUTEDATE.
            ParseTimeInfo(startTime, endTime, startIndex, endIndex, "0.0.1", "ABSOLUTEDATE")
        }
        ,
        TimeRule("0.0.2",
                ("(?<!\\d)(大前|前|去|明|后|大后)年(1[0-2]|[1-9])?(月)?的?今天").toRegex(), RelativeMonthRangeRule.instance),

        TimeRule("0.0.3",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])年(1[0-2]|[1-9])?(月)?的?今天").toRegex(), AbsoluteTodayOfYearRule.instance),
        TimeRule("0.1.1",
                ("(?<!\\d)([1-9]?[0-9])个?月([前后])的?今天").toRegex(), AbsoluteTodayMonthsBeforeOrAfterRule),
        TimeRule("0.1.2",
                ("(?<!\\d)(上上|上|下下|下)个?月的?今天").toRegex(), AbsoluteTodayOfLastOrNextMonthRule),
        TimeRule("0.1.3",
                ("(?<!\\d)(1[0-2]|[1-9])月的?今天").toRegex(), AbsoluteTodayOfMonthRule),

        TimeRule("1.1",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])年(0?[1-9]|1[0-2])月(0?[1-9]|[12][0-9]|3[01])(日|号)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?").toRegex(), AbsoluteYearMonthDayRule),
        TimeRule("1.1.0",
                ("(大前|前|去|明|今|本|后|大后)年(0?[1-9]|1[0-2])月(0?[1-9]|[12][0-9]|3[01])(日|号)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?").toRegex(), AbsoluteRelativeYearMonthDayRule),
        TimeRule("1.2",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])([./-])(1[0-2]|0?[1-9])([./-])(3[01]|[12][0-9]|0?[1-9])(?!\\d)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?").toRegex(), AbsoluteDelimitedDateRule),
        TimeRule("1.2.0",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])(1[0-2]|0[1-9])(3[01]|[12][0-9]|0[1-9])(?!\\d)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?").toRegex(), AbsoluteCompactDateRule),

        TimeRule("2.1",
                ("(?<!\\d|年)(0?[1-9]|1[0-2])月(0?[1-9]|[12][0-9]|3[01])(日|号)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?").toRegex(), AbsoluteMonthDayRule),
        TimeRule("2.2",
                ("(?<!\\d|[0-9][./-])(1[0-2]|0?[1-9])([./-])(3[01]|[12][0-9]|0?[1-9])(?!\\d)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?").toRegex(), AbsoluteDelimitedMonthDayRule),
        TimeRule("2.2.0",
                ("(?<!\\d)(1[0-2]|0[1-9])(3[01]|[12][0-9]|0[1-9])(?!\\d)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?").toRegex(), AbsoluteCompactMonthDayRule),

        //part of time information
        TimeRule("3.2.0",
                ("(大前|前|去|明|今|本|后|大后)(年)(1[0-2]|0?[1-9])月(上旬|中旬|下旬|月初|月末|月底|初|末|底)").toRegex(), AbsoluteRelativeYearMonthPeriodRule),
        TimeRule("3.2",
                ("(大前|前|去|明|今|本|后|大后)(年)(1[0-2]|0?[1-9])月").toRegex(), AbsoluteRelativeYearMonthRule),
        TimeRule("3.3.0",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])年(1[0-2]|0?[1-9])月(上旬|中旬|下旬|月初|月末|月底|初|末|底)").toRegex(), AbsoluteYearMonthPeriodRule),
        TimeRule("3.3",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])年(1[0-2]|0?[1-9])月").toRegex(), AbsoluteYearMonthRule),
        TimeRule("3.4",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9])([./-])(1[0-2]|0?[1-9])(?!\\d)").toRegex(), AbsoluteDelimitedYearMonthRule),
        TimeRule("3.4.0",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9])(1[0-2]|0[1-9])(?!\\d)").toRegex(), YearMonthRangeRule.instance),
        ///this rule can convert " (1[0-2]|0?[1-9])(月)(上旬|中旬|下旬|月初|月末|月底|初|末|底)?!" style part of query to real timestamp ,such as 12月初
        TimeRule("4.2.0",
                ("(?<!\\d|[0-9]年)(1[0-2]|0?[1-9])月(上旬|中旬|下旬|月初|月末|月底|初|末|底)").toRegex(), TenDayPeriodRule.instance),
        TimeRule("4.2",
                ("(?<!\\d|[0-9]年|过去|未来|前)(1[0-2]|0?[1-9])月").toRegex(), MonthRule.instance),
        TimeRule("5.1",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])年第?(1|2|3|4)季度").toRegex(), QuarterRule.instance),
        TimeRule("5.2",
                ("(大前|前|去|明|今|本|后|大后)年(第)?(1|2|3|4)(季度)").toRegex(), QuarterOfYearRule.instance),
        TimeRule("5.2.1",
                ("(?<!\\d)(20(1[0-9]|[2-9][0-9])|1[0-9]|[2-9][0-9])年(春天|春季|夏天|夏季|秋天|秋季|冬天|冬季|初春|早春|仲春|暮春|初夏|夏初|仲夏|盛夏|末夏|夏末|夏日|初秋|秋初|深秋|晚秋|初冬|冬初|仲冬|晚冬)").toRegex(), SeasonRule.instance),
        TimeRule("5.2.1.0",
                ("(大前|前|去|本|明|今|后|大后)年(春天|春季|夏天|夏季|秋天|秋季|冬天|冬季|初春|早春|仲春|暮春|初夏|夏初|仲夏|盛夏|末夏|夏末|夏日|初秋|秋初|深秋|晚秋|初冬|冬初|仲冬|晚冬)").toRegex(), SeasonRuleWithSuffix.instance),
        TimeRule("5.2.2",
                ("(?<!\\d)(20(1[0-9]|[2-9][0-9])|1[0-9]|[2-9][0-9])年(寒假|暑假)").toRegex(), VacationRule.instance),
        TimeRule("5.2.2.0",
                ("(大前|前|去|明|今|后|大后)年(寒假|暑假)").toRegex(), AbsoluteRelativeYearVacationRule.instance),
        TimeRule("5.2.3",
                ("(?<!年)(寒假|暑假)").toRegex(), AbsoluteCurrentYearVacationRule.instance),
        TimeRule("5.3",
                ("(第)?(1|2|3|4)(季度)").toRegex(), AbsoluteCurrentYearQuarterRule.instance),
        TimeRule("5.3.1",
                ("(春天|春季|夏天|夏季|秋天|秋季|冬天|冬季|初春|早春|仲春|暮春|初夏|夏初|仲夏|盛夏|末夏|夏末|夏日|初秋|秋初|深秋|晚秋|初冬|冬初|仲冬|晚冬)").toRegex(), AbsoluteCurrentYearSeasonRule.instance),
        TimeRule("5.3.4",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])年(立春|春分|立夏|夏至|立秋|秋分|立冬|冬至)").toRegex(), AbsoluteYearSolarTermRule.instance),
        TimeRule("5.3.4.0",
                ("(大前|前|去|明|今|本|后|大后)年(立春|春分|立夏|夏至|立秋|秋分|立冬|冬至)").toRegex(), AbsoluteRelativeYearSolarTermRule.instance),
        TimeRule("5.3.4.1",
                ("(立春|春分|立夏|夏至|立秋|秋分|立冬|冬至)").toRegex(), AbsoluteCurrentYearSolarTermRule.instance),
        TimeRule("6.1.0",
                ("(?<!\\d)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])年(上半年|下半年|年初|初|年末|末|年底|底)(?!(前|后|元旦|除夕|春节|元宵节|妇女节|植树节|中和节|清明节|劳动节|青年节|端午节|七夕|中元节|教师节|中秋节|国庆节|重阳节|圣诞节))").toRegex(), AbsoluteYearPeriodRule.instance),
        TimeRule("6.1.0.0",
                ("(?<!\\d)(前|过去|未来)(1|2|3)年").toRegex(), AbsoluteYearSpanRule.instance),
        TimeRule("6.1",
                ("(?<!\\d|前|后)(201[0-9]|20[2-9][0-9]|1[0-9]|[2-9][0-9])年(?!(前|后|元旦|除夕|春节|元宵节|妇女节|植树节|中和节|清明节|劳动节|青年节|端午节|七夕|中元节|教师节|中秋节|国庆节|重阳节|圣诞节))").toRegex(), AbsoluteYearRule),
        TimeRule("6.2.0",
                ("(大前|前|去|明|后|大后)年(上半年|下半年|年初|初|年末|末|年底|底)").toRegex(), AbsoluteRelativeYearPeriodRule),
        TimeRule("6.2",
                ("(大前|前|去|明|后|大后)年").toRegex(), AbsoluteRelativeYearRule),
        TimeRule("6.3.0",
                ("(今年|本年)(上半年|下半年|年初|初|年末|末|年底|底)").toRegex(), AbsoluteThisYearPeriodRule),
        TimeRule("6.3",
                ("(今年|本年)").toRegex(), AbsoluteThisYearRule),
        TimeRule("6.4",
                ("(?<!\\d)(1|2|3|4|5|6|7|8|9|10)年(前|后)").toRegex(), AbsoluteYearsBeforeOrAfterRule)
    )

    /**
     * The return type allows null, but this provider always returns its non-null list.
     */
    override fun getRules(): List<TimeRule>? {
        return absoluteTimeRuleList
    }

    companion object {
        const val TAG = "AbsoluteRuleProvider"
    }

}
