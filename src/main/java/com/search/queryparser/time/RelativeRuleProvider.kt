/*
 * Builds a fixed, ordered table of rules for Chinese relative time phrases and exposes it through
 * IRuleProvider. Each TimeRule pairs a string ID, a Regex and a handler. The rules cover relative
 * days (明天, 前天, 3天前), a day of the month (21号), weeks and weekdays (下周三, 上周末), months (上个月底, 近3个月)
 * and parts of the year (下半年). The table is built once, in the init block, when the provider is
 * constructed, and getRules hands back that same list on every call. Nothing else is shared or
 * changed, so calls may come in any order after construction.
 */
package com.search.queryparser.time

/**
 * Holds no state besides the rule list and the TAG constant, and implements IRuleProvider only
 * through getRules.
 */
class RelativeRuleProvider : IRuleProvider {
    companion object {
        /**
         * Equals the class name; nothing in this class reads it.
         */
        const val TAG = "RelativeRuleProvider"
    }

    /**
     * Assigned exactly once, in init, and never reassigned. Most handlers are named directly, but
     * RelativeWeekRule and WeekdayOfRelativeWeekRule are constructed with an offset and the same
     * ID string as their enclosing TimeRule. The offset follows the phrase prefix: 0 for 这, 这个 or
     * 本, -1 for 上 or 上个, 1 for 下 or 下个, and 2 for 下下.
     */
    private val relativeTimeRuleList: List<TimeRule>

    /**
     * Although typed as nullable, this override never returns null or an empty list, because the
     * list is filled during construction.
     */
    override fun getRules(): List<TimeRule>? {
        // Returns the same read-only instance each time, so every caller sees the rules in one
        // fixed order.
        return relativeTimeRuleList
    }

    /**
     * This block comes after getRules in the source but still runs during construction, before any
     * caller can reach getRules; since the val has no initializer, this block is what sets it.
     * Every Regex is compiled here, once per provider instance. The leading (?<!\d) on counted
     * rules stops a match inside a longer number. For 13天前, the 1 fails because 3 is not 天, and
     * the 3 fails because a digit precedes it, so 7.5 matches nothing. For 12天前, [1-9] fails and
     * the regex backtracks to 1[0-2]. In the same way, 7.10 skips 5月14日, because 14 follows 月.
     */
    init {
        // The list places longer or more specific forms ahead of their shorter forms. 7.1.1 to
        // 7.1.3 need a day word plus a part of the day (明天下午, 今晚) and come before the plain 7.1.4
        // to 7.1.6. 大前天 comes before 前天, 大后天 before 后天, 上上周 before 上周, and 本月21号 or 本月底 before 本月.
        // This order is set by position in the list, not by the ID strings; 7.2.4, for example,
        // sits after the 8.x rules. For 明天下午, 7.1.1 captures 明天, nothing, and 下午.
        relativeTimeRuleList = listOf(
            TimeRule("7.1.1", Regex("(明天|明日|明个|明)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)"),
                RelativeTomorrowWithPeriodRule),
            TimeRule("7.1.2", Regex("(今天|今日|今个|当天|当日|本天|本日|今|当|本)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)"),
                TodayWithPeriodRule),
            TimeRule("7.1.3", Regex("(昨天|昨日|昨个|昨)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)"),
                YesterdayRule),
            TimeRule("7.1.4", Regex("(明天|明日|明个)"), RelativeTomorrowRule),
            TimeRule("7.1.5", Regex("(今天|今日|今个|当天|当日|本天|本日)"),
                RelativeTodayRule),
            TimeRule("7.1.6", Regex("(昨天|昨日|昨个)"),
                PlainYesterdayRule),

//             7.3 大前天 大前天的下午
            TimeRule("7.3.1", Regex("(大前天)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                ThreeDaysAgoRule),
            // 7.3 前天 前天的下午
            TimeRule("7.3.2", Regex("(前天)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                TwoDaysAgoRule),

            // 7.4 大后天 大后天的下午
            TimeRule("7.4.1", Regex("(大后天)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                ThreeDaysLaterRule),
            // 7.4 后天 后天的下午
            TimeRule("7.4.2", Regex("(后天)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                RelativeDayAfterTomorrowRule),

            // 7.5 4天前
            TimeRule("7.5",
                Regex("(?<!\\d)([1-9]|1[0-2])(天|日)前"),
                RelativeDaysAgoRule),
            // 7.6 4天后
            TimeRule("7.6",
                Regex("(?<!\\d)(一|二|两|三|四|五|六|七|八|九|十|十一|十二|1[0-2]|[1-9])(天|日)后"),
                RelativeDaysAheadRule),
            // 7.7 几天前
            TimeRule("7.7",
                Regex("(几)(天|日)前"),
                RelativeFewDaysAgoRule),
            // 7.8 几天后
            TimeRule("7.8",
                Regex("(几)(天|日)后"),
                RelativeFewDaysAheadRule),

            // 7.9 近几天，这几天
            TimeRule("7.9",
                Regex("(近|这)(几)(天|日)"),
                RelativeRecentFewDaysRule),
            // 7.9 近3天，这3天
            TimeRule("7.9.1",
                Regex("(近|这)(10|11|12|1|2|3|4|5|6|7|8|9)(天|日)"),
                RelativeRecentDaysRule),

            // 7.9 前几天，过去3天，未来3天
            TimeRule("7.9.2",
                Regex("(前|过去|未来)(几|10|11|12|1|2|3|4|5|6|7|8|9)(天|日)"),
                RelativeDaySpanRule),

            // 7.10 14日 21号的上午
            TimeRule("7.10",
                Regex("(?<!\\d|[0-9]月|月|未来|过去|前|后)(3[01]|[12][0-9]|0?[1-9])(号|日)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                RelativeDayOfMonthRule),

//            8. 上上周，下下周
            TimeRule("8.1",
                Regex("(上上个周|上上周|上上个星期|上上星期|上上个礼拜|上上礼拜)"),
                RelativeWeekBeforeLastRule),
            TimeRule("8.2",
                Regex("(下下周|下下个周|下下个星期|下下星期|下下礼拜|下下个礼拜)"),
                RelativeWeekRule(2, "8.2")),

//            8.3 某个星期几
            // 8.3.1
            TimeRule("8.3.1",
                Regex("(这|这个|本)(周|星期|礼拜)(一|二|三|四|五|六|日|天)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                WeekdayOfRelativeWeekRule(0, "8.3.1")),
            // 周末
            TimeRule("8.3.1.0",
                Regex("(这|这个|本)(周|星期|礼拜)(末)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                WeekdayOfRelativeWeekRule(0, "8.3.1.0")),
            //             8.3.2    上(个)周一二三四五六日天
            TimeRule("8.3.2",
                Regex("(上|上个)(周|星期|礼拜)(一|二|三|四|五|六|日|天)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                WeekdayOfRelativeWeekRule(-1, "8.3.2")),
//              周末
            TimeRule("8.3.2.0",
                Regex("(上|上个)(周|星期|礼拜)(末)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                WeekdayOfRelativeWeekRule(-1, "8.3.2.0")),
            //             8.3.3    下(个)周一二三四五六日天
            TimeRule("8.3.3",
                Regex("(下|下个)(周|星期|礼拜)(一|二|三|四|五|六|日|天)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                WeekdayOfRelativeWeekRule(1, "8.3.3")),
            //周末
            TimeRule("8.3.3.0",
                Regex("(下|下个)(周|星期|礼拜)(末)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                WeekdayOfRelativeWeekRule(1, "8.3.3.0")),
//         8.3  (这|这个|本)周、(上|上个)周、(下|下个)周
            TimeRule("8.3.4",
                Regex("(这|这个|本)(周|星期|礼拜)"),
                RelativeWeekRule(0, "8.3.4")),
            TimeRule("8.3.5",
                Regex("(上|上个)(周|星期|礼拜)"),
                RelativeWeekRule(-1, "8.3.5")),
            TimeRule("8.3.6",
                Regex("(下|下个)(周|星期|礼拜)"),
                RelativeNextWeekRule),
            TimeRule("8.3.7",
                Regex("(周|星期|礼拜)(一|二|三|四|五|六|日|天)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                WeekdayOfThisWeekRule),
//            周末
            TimeRule("8.3.7.0",
                Regex("(周|星期|礼拜)(末)(的| )?(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上|夜里|夜晚|晚|夜)?"),
                DayBeforeOrAfterWeekdayRule),

//            8. x个星期/周前、后
            TimeRule("8.4",
                Regex("(?<!\\d)(一|二|两|三|四|五|六|[1-6])个?(星期|周|礼拜)前"),
                WeeksAgoRule),
            TimeRule("8.5",
                Regex("(?<!\\d)(一|两|二|三|四|五|六|[1-6])个?(星期|周|礼拜)后"),
                WeeksAheadRule),
//            几个星期/周
            TimeRule("8.6",
                Regex("(几)个?(周|星期|礼拜)前"),
                FourToThreeWeeksAgoRule),
            TimeRule("8.7",
                Regex("(几)个?(周|星期|礼拜)后"),
                ThreeToFourWeeksAheadRule),
//            近几个星期/周
            TimeRule("8.8",
                Regex("(近|这)(几)个?(周|星期|礼拜)"),
                TwoWeeksAgoToOneWeekRule),
            TimeRule("8.9",
                Regex("(近|这)([1-6])个?(周|星期|礼拜)"),
                WeekParityRule),
            TimeRule("8.10",
                Regex("(前|过去|未来)(几|[1-6])个?(周|星期|礼拜)"),
                RelativePeriodRule),

//            8. 时段
            TimeRule("7.2.4",
                Regex("(上午|中午|下午|凌晨|傍晚|深夜|早上|早晨|晚上)"),
                RelativePeriodOfDayRule),

//            9. 相对月相关
//            9.1 本月N日
            TimeRule("9.1.0.0",
                Regex("(这个|本|这)月(0?[1-9]|[12][0-9]|3[01])(日|号)"),
                RelativeThisMonthDayRule),
            TimeRule("9.1.0", Regex("(这个|本)月(上旬|中旬|下旬|月初|月末|月底|初|末|底)"),
                RelativeThisMonthPeriodRule),

            // 9.1 这个月
            TimeRule("9.1", Regex("(这个|本)月"),
                RelativeThisMonthRule),

            // 9.2 上个月末 上个月21号
            TimeRule("9.2.0.0",
                Regex("(上|上上)个?月(0?[1-9]|[12][0-9]|3[01])(日|号)"),
                RelativeLastMonthDayRule),
            TimeRule("9.2.0", Regex("(上|上上)个?月(上旬|中旬|下旬|月初|月末|月底|初|末|底)"),
                RelativeLastMonthPeriodRule),
            // 9.2 上个月
            TimeRule("9.2", Regex("(上|上上)个?月"),
                RelativeLastMonthRule),

            // 9.3 下月上旬 下个月21号
            TimeRule("9.3.0.0",
                Regex("(下|下下)个?月(0?[1-9]|[12][0-9]|3[01])(日|号)"),
                RelativeNextMonthDayRule),
            TimeRule("9.3.0", Regex("(下|下下)个?月(上旬|中旬|下旬|月初|月末|月底|初|末|底)"),
                RelativeNextMonthPeriodRule),
            // 9.3 下个月
            TimeRule("9.3", Regex("(下个|下下个|下|下下)月"),
                RelativeNextMonthRule),

            // 9.4 9个月前
            TimeRule("9.4",
                Regex("(?<!\\d)(1[0-2]|0?[1-9])(个月)前"),
                RelativeMonthsAgoRule),
            // 9.5 7个月后
            TimeRule("9.5",
                Regex("(?<!\\d)(1[0-2]|0?[1-9])(月|个月)后"),
                RelativeMonthsAheadRule),
//            9.6 几个月前
            TimeRule("9.6",
                Regex("(几)个?(月)前"),
                RelativeFewMonthsAgoRule),
            TimeRule("9.7",
                Regex("(几)个?(月)后"),
                RelativeFewMonthsAheadRule),

//            9.8 近几个月，近3个月
            TimeRule("9.8",
                Regex("(近|这)(几)个?(月)"),
                RelativeRecentFewMonthsRule),
            TimeRule("9.8.0",
                Regex("(近|这)([1-6])个?(月)"),
                RelativeRecentMonthsRule),

//            9.9 月初 月末 月底
            TimeRule("9.9",
                Regex("(月初|月末|月底)"),
                RelativeMonthStartOrEndRule),
            //             9.9.1 过去几个月，未来3个月
            TimeRule("9.9.1",
                Regex("(前|过去|未来)(几|[1-6])个?(月)"),
                MonthSpanRule),
            // 9.10 上半年 下半年 年初 年底 年末
            TimeRule("9.10",
                Regex("(上半年|下半年|年初|年底|年末)"),
                YearPeriodRule)
        )
    }
}
