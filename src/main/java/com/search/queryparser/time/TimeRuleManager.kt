/*
 * Finds holiday, absolute and relative date expressions in a query and turns them into time spans
 * with character positions. matchRule drives the flow. It masks non-time words and converts
 * Chinese numerals. It then runs every regex rule over its own copy of the text, and resolves
 * overlapping hits with processResult and compare, which rank rules by list and position. The
 * survivors are sorted by time, adjusted through CustomTimeUtils, and joined pairwise by
 * timeMergeRule inside mergeTimeInfos. They are then thinned by the low-priority and ignore lists
 * and shifted back to positions in the text before numeral conversion. ChineseToArabic keeps index
 * range lists that replaceChineseNumbers fills and matchRule clears at its end, so that mapping
 * describes only the query currently being handled.
 */
package com.search.queryparser.time

import android.util.Log

import com.search.queryparser.init.EnResourceManager
import com.search.queryparser.utils.CustomTimeUtils
import com.search.queryparser.utils.QpLog

import java.time.Duration
import java.time.LocalDateTime

class TimeRuleManager {

    companion object {
        private const val TAG = "TimeRuleManager"
        private val CONNECTOR_STR = listOf("到", "至", "-", "~")
        /**
         * Compared against Duration.seconds of the gap between the two start times, in the last
         * merge case of timeMergeRule.
         */
        private const val MAX_INTERVAL_TIME_SEC = 86400 * 1000 // 允许合并的最大时间间隔
        /**
         * A rank is list position plus this offset, and a lower rank wins in compare. Every
         * holiday rule (from 0) therefore beats every absolute rule, which beats every relative
         * rule, as long as each of the first two lists holds fewer than 1000 rules.
         */
        private const val ABSOLUTE_RULE_OFFSET = 1000 // 绝对时间规则编号偏移量[1000, 2000)
        private const val RELATED_RULE_OFFSET = 2000 // 相对时间规则编号偏移量[2000, 3000)
    }

    private val absoluteRules = AbsoluteRuleProvider().getRules()
    private val relativeRules = RelativeRuleProvider().getRules()
    private val holidayRules = HolidayRuleProvider().getRules()
    /**
     * Words in both lists are masked by replaceNotTimeInfoWords before any rule runs, so no rule
     * can match inside them.
     */
    private val notTimeInfoList = listOf("今日头条", "日程")
    private val ambiguousTermsList = listOf("找一下", "搜一下", "查一下")

    /**
     * Returns a one-element list when the two spans can be joined and both inputs otherwise;
     * mergeTimeInfos treats only size 1 as a merge. The body reads the year, month and season sets
     * declared below, which works because the lambda only runs after construction has finished.
     */
    private val timeMergeRule = TimeMergeRule { timeInfo1, timeInfo2, originalText ->
        val now = LocalDateTime.now()

        // 按在文本中的起始位置确定两个时间的先后顺序，确保 enrichedTimeInfos1 位于 enrichedTimeInfo2 之前
        val (enrichedTimeInfos1, enrichedTimeInfo2) = if (timeInfo1.startIdx < timeInfo2.startIdx) {
            timeInfo1 to timeInfo2
        } else {
            timeInfo2 to timeInfo1
        }
        // A missing extra reads as -1. The merged span keeps the first span's extra only when both
        // carry the same positive custom_time_extract index; otherwise it gets null.
        val startCustomTimeInfoIndex =
            enrichedTimeInfos1.extra?.getInt("custom_time_extract") ?: -1
        val endCustomTimeInfoIndex =
            enrichedTimeInfo2.extra?.getInt("custom_time_extract") ?: -1
        var extraData =
            if (startCustomTimeInfoIndex > 0 &&
                endCustomTimeInfoIndex > 0 &&
                startCustomTimeInfoIndex == endCustomTimeInfoIndex
            ) {
                enrichedTimeInfos1.extra
            } else {
                null
            }
        // 检查第一个时间是否包含年份和月份信息
        if (rulesWithYearsAndMonths.contains(enrichedTimeInfos1.ruleName)) {
            // 检查第二个时间是否包含月份信息
            if (rulesWithMonths.contains(enrichedTimeInfo2.ruleName)) {
                // The end takes the start's year. For example, a November start joined with a
                // February end first gets February of the same year, which is before November, so
                // it is pushed to the next year.
                var newEndTime = enrichedTimeInfo2.endTime.withYear(enrichedTimeInfos1.startTime.year)
                // 如果结束时间早于开始时间，说明时间跨年了，需要将结束时间加上一年
                if (newEndTime.isBefore(enrichedTimeInfos1.startTime)) {
                    newEndTime = enrichedTimeInfo2.endTime.withYear(enrichedTimeInfos1.startTime.year + 1)
                }
                return@TimeMergeRule mutableListOf(
                    ParseTimeInfo(
                        enrichedTimeInfos1.startTime,
                        newEndTime,
                        enrichedTimeInfos1.startIdx,
                        enrichedTimeInfo2.endIdx,
                        "0.1",
                        "MODIFIED_MERGEDATE",
                        extraData
                    )
                )
            }
        }

        // Same year rollover as above, for a start that carries a year and season followed by a
        // bare season.
        if (rulesWithYearsAndSeasons.contains(enrichedTimeInfos1.ruleName)) {
            // 检查第二个时间是否包含季节信息
            if (rulesWithSeasons.contains(enrichedTimeInfo2.ruleName)) {
                var newEndTime = enrichedTimeInfo2.endTime.withYear(enrichedTimeInfos1.startTime.year)
                // 如果结束时间早于开始时间，说明时间跨年了，需要将结束时间加上一年
                if (newEndTime.isBefore(enrichedTimeInfos1.startTime)) {
                    newEndTime = enrichedTimeInfo2.endTime.withYear(enrichedTimeInfos1.startTime.year + 1)
                }
                return@TimeMergeRule mutableListOf(
                    ParseTimeInfo(
                        enrichedTimeInfos1.startTime,
                        newEndTime,
                        enrichedTimeInfos1.startIdx,
                        enrichedTimeInfo2.endIdx,
                        "0.1",
                        "MODIFIED_MERGEDATE",
                        extraData
                    )
                )
            }
        }

        // 检查两段时间的开始时间间隔是否小于允许合并的最大间隔
        if (timeInfo1.startTime.compareTo(timeInfo2.startTime) < 0 &&
            Duration.between(timeInfo1.startTime, timeInfo2.startTime).seconds <
            MAX_INTERVAL_TIME_SEC
        ) {
            // 检查连接符并合并
            if (timeInfo1.endIdx + 1 < timeInfo2.startIdx) {
                // Unlike the cases above, this case uses the argument order. It merges only when
                // timeInfo1 starts strictly earlier in time, within the interval limit, and the
                // text between the spans is exactly one connector. For spans 0..3 and 5..8 with 到
                // at index 4, substring(4, 5) is 到; adjacent spans with no gap never reach this
                // check.
                val text = originalText.substring(timeInfo1.endIdx + 1, timeInfo2.startIdx)
                if (text in CONNECTOR_STR) {
                    return@TimeMergeRule mutableListOf(
                        ParseTimeInfo(
                            timeInfo1.startTime,
                            timeInfo2.endTime,
                            timeInfo1.startIdx,
                            timeInfo2.endIdx,
                            "0.1",
                            "MERGEDATE",
                            extraData
                        )
                    )
                }
            }
        }
        // No merge: both spans come back unchanged and in argument order.
        return@TimeMergeRule mutableListOf(timeInfo1, timeInfo2)
    }

    // 规则优先级
    private val ruleIdToRank = mutableMapOf<String, Int>()
    // 预设的规则比较关系
    // pre-recognized relations, such as  <"8.3.7", "7.10"> represents "8.3.7" > "7.10".
    private val preCompareSet = hashSetOf(
        Pair("8.3.7", "7.10"),
        Pair("8.3.3", "7.10")
    )
    // 年月时间规则集合
    private val rulesWithYearsAndMonths = hashSetOf("3.3", "3.2")
    /**
     * Only a first span from the year-month set followed by a second span from this set takes the
     * year-month path in timeMergeRule.
     */
    private val rulesWithMonths = hashSetOf("4.2")
    // 年季时间规则集合
    private val rulesWithYearsAndSeasons = hashSetOf("5.1", "5.2")
    private val rulesWithSeasons = hashSetOf("5.3")

    /**
     * Runs after the rule lists and ruleIdToRank exist, since Kotlin initializes in declaration
     * order. A name present in more than one list keeps the rank written last, so the relative
     * list's rank wins if the name is there.
     */
    init {
        // 按规则在各列表中的位置初始化优先级排名
        holidayRules?.forEachIndexed { index, it ->
            ruleIdToRank[it.name] = index
        }
        absoluteRules?.forEachIndexed { index, it ->
            ruleIdToRank[it.name] = index + ABSOLUTE_RULE_OFFSET
        }
        relativeRules?.forEachIndexed { index, it ->
            ruleIdToRank[it.name] = index + RELATED_RULE_OFFSET
        }
    }


    /**
     * Forwards with an empty callingPackage.
     */
    fun matchRule(
        queryOrigin: String,
        indexName: String? = null
    ): MutableList<ParseTimeInfo> {
        return matchRule(queryOrigin, indexName, "")
    }

    fun matchRule(
        queryOrigin: String,
        indexName: String? = null,
        callingPackage: String? = null
    ): MutableList<ParseTimeInfo> {
        QpLog.d(TAG, "[matchRule] indexName[$indexName], callingPackage[$callingPackage]")
        // 对非时间信息单词进行掩码处理
        val query = replaceNotTimeInfoWords(queryOrigin)
        // 将文本中的中文数字转换为阿拉伯数字
        val arabicQuery = ChineseToArabic.replaceChineseNumbers(query)

        // Collects every hit from all three rule groups, overlapping ones included; processResult
        // settles the overlaps later.
        val parseTimeInfoResults = mutableListOf<Pair<String, ParseTimeInfo>>()
        // 在节假日列表中按顺序执行正则表达式匹配
        holidayRules?.forEach { rule ->
            var updatedQuery = arabicQuery
            // Each rule starts from a fresh copy of arabicQuery, so different rules may match the
            // same characters. Within one rule, each match is replaced by as many stars, which
            // keeps later positions unchanged and stops the same match from being found again.
            var matchResult = rule.regex.find(updatedQuery)
            while (matchResult != null) {
                try {
                    // A rule that throws or returns null adds nothing, but its match is still
                    // masked so the loop moves on.
                    val parseTimeInfo = rule.parseTimeInfo(matchResult)
                    parseTimeInfo?.let {
                        parseTimeInfoResults.add(Pair(it.ruleName, it))
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "节假日匹配异常")
                }
                // 将已匹配的区域从字符串中抹除
                updatedQuery = updatedQuery.replaceRange(
                    matchResult.range.first,
                    matchResult.range.last + 1,
                    "*".repeat(matchResult.range.last - matchResult.range.first + 1)
                )
                matchResult = rule.regex.find(updatedQuery)
            }
        }

        // 在绝对规则列表中按顺序执行正则表达式匹配
        absoluteRules?.forEach { rule ->
            var updatedQuery = arabicQuery
            var matchResult = rule.regex.find(updatedQuery)
            while (matchResult != null) {
                try {
                    val parseTimeInfo = rule.parseTimeInfo(matchResult)
                    parseTimeInfo?.let {
                        parseTimeInfoResults.add(Pair(it.ruleName, it))
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "绝对日期匹配异常")
                }
                // 将已匹配的区域从字符串中抹除
                updatedQuery = updatedQuery.replaceRange(
                    matchResult.range.first,
                    matchResult.range.last + 1,
                    "*".repeat(matchResult.range.last - matchResult.range.first + 1)
                )
                matchResult = rule.regex.find(updatedQuery)
            }
        }

        // 在相对规则列表中按顺序执行正则表达式匹配
        relativeRules?.forEach { rule ->
            var updatedQuery = arabicQuery
            // Relative rules run last and get the highest ranks, so they lose overlaps to holiday
            // and absolute hits unless preCompareSet says otherwise.
            var matchResult = rule.regex.find(updatedQuery)
            while (matchResult != null) {
                try {
                    val parseTimeInfo = rule.parseTimeInfo(matchResult)
                    parseTimeInfo?.let {
                        parseTimeInfoResults.add(Pair(it.ruleName, it))
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "相对日期匹配异常")
                }
                // 将已匹配的区域从字符串中抹除
                updatedQuery = updatedQuery.replaceRange(
                    matchResult.range.first,
                    matchResult.range.last + 1,
                    "*".repeat(matchResult.range.last - matchResult.range.first + 1)
                )
                matchResult = rule.regex.find(updatedQuery)
            }
        }

        // 后处理，去除重复的文本段
        val processResultList = processResult(parseTimeInfoResults).map { it.second }.toMutableList()
        processResultList.sortWith(compareBy({ it.startTime }, { it.endTime }))

        // 定制时间后处理：根据索引名和调用方优化时间
        for (i in processResultList.indices) {
            val info = processResultList[i]
            // An entry is swapped only when optimizeTimeInfoByCondition returns non-null;
            // cancelTimeLimitForCustom is given the entry as it was before that swap.
            val optimizedInfo = CustomTimeUtils.optimizeTimeInfoByCondition(info, indexName, callingPackage)
            if (optimizedInfo != null) {
                processResultList[i] = optimizedInfo
            }
            // 根据索引名取消定制抽取的时间限制
            CustomTimeUtils.cancelTimeLimitForCustom(info, indexName)
        }

        val lowPriorityList =EnResourceManager.getInstance().lowPriorityList
        // Positions are still in arabicQuery here, so connector lookups in timeMergeRule and the
        // low-priority substrings below use the converted text.
        val mergeResult = mergeTimeInfos(query=arabicQuery, parseTimeInfos = processResultList,timeMergeRule)
        // Any result whose exact text equals a low-priority phrase is removed, but only while more
        // than one result remains. If the only two results are both low-priority, the first is
        // removed and the second is kept.
        lowPriorityList.forEach { lp ->
            val lowPriority = mutableListOf<ParseTimeInfo>()
            mergeResult.forEach { timeInfo ->
                val query = arabicQuery.substring(timeInfo.startIdx, timeInfo.endIdx + 1)
                if (query == lp) {
                    lowPriority.add(timeInfo)
                }
            }
            lowPriority.forEach { timeInfo ->
                if (mergeResult.size > 1) {
                    mergeResult.remove(timeInfo)
                }
            }
        }

        // 根据 indexName 设置忽略规则，过滤掉命中忽略规则的时间结果
        val filteredResult = mergeResult.filter {
            // Results whose rule name is in the ignore set for this indexName are dropped; the set
            // is fetched again for each result.
            it.ruleName !in CustomTimeUtils.getIgnoreRules(indexName)
        }.toMutableList()


        // 最终的时间范围调整，将索引映射回中文数字替换前的原始位置
        for (mergeInfo in filteredResult) {
            // Maps positions from arabicQuery back to queryOrigin. Each numeral range that ends
            // before the span moves both ends by its offset, and one that overlaps the span moves
            // only the end.
            var startIdx = mergeInfo.startIdx
            var endIdx = mergeInfo.endIdx
            // offset keeps the unshifted span, so every range is tested against the original
            // positions in the converted text.
            var offset = Pair(startIdx, endIdx)
            for (range in ChineseToArabic.digitalIndexRangeList) {
                if (determineRelation(offset, range.values) == "BACK") {
                    startIdx += range.offset
                    endIdx += range.offset
                } else if (determineRelation(offset, range.values) == "CONTAIN") {
                    endIdx += range.offset
                }
            }
            mergeInfo.startIdx = startIdx
            // mergeInfo.endIdx is still the unmapped end here, so the character checked is the
            // last one of the span in arabicQuery; a trailing 的 or space is trimmed from the
            // mapped end.
            if (arabicQuery[mergeInfo.endIdx] in listOf('的', ' ')) {
                mergeInfo.endIdx = endIdx - 1
            } else {
                mergeInfo.endIdx = endIdx
            }
        }

        // Empties the shared range lists filled by replaceChineseNumbers, so the next query's
        // mapping starts empty.
        ChineseToArabic.chineseIndexRangeList.clear()
        ChineseToArabic.digitalIndexRangeList.clear()

        for (time in filteredResult) {
            Log.d(TAG, "finalTimeRange: [${time.startIdx}, ${time.endIdx}]")
        }

        return filteredResult
    }

    /**
     * 判断目标范围与数字范围的关系
     *
     * 该方法计算两个范围之间的关系，这些范围通过一对整数表示
     * 根据数字范围是在目标范围的前面、与其相交还是在其后面
     * 返回字符串 "BACK"、"CONTAIN" 或 "NONE"
     *
     * @param offset 表示目标范围的开始和结束索引
     * @param values 表示数字范围的开始和结束索引
     * @return 返回一个字符串，表示两个范围之间的关系
     */
    private fun determineRelation(offset: Pair<Int, Int>,values: Pair<Int, Int>): String {
        // 检查目标范围是否在数字范围的后面
        // 即数字范围的结束值小于目标范围的开始值，则目标范围在数字范围的后面
        if (values.second < offset.first) {
            // Both pairs are inclusive. With span (5, 8), range (1, 2) gives BACK, (7, 10) gives
            // CONTAIN and (9, 10) gives NONE.
            return "BACK"
        }
        // 检查目标范围是否与数字范围相交
        else if (offset.second >= values.first && values.second >= offset.first) {
            return "CONTAIN"
        }
        // 如果目标范围既不与数字范围相交，也不在数字范围的后面，则视为在前面
        else {
            return "NONE"
        }
    }

    /**
     * True when range1 holds either endpoint of range2, as with 0..5 and 3..9 or 0..5 and 3..4.
     * processResult always passes the earlier-sorted span first, so range2 never starts before
     * range1 and the start check alone detects overlap.
     */
    private fun hasIntersection(range1: IntRange, range2: IntRange): Boolean {
        return range1.contains(range2.first) || range1.contains(range2.last)
    }

    // 使用可插拔的合并规则进行时间段合并
    private fun mergeTimeInfos(
        query: String,
        parseTimeInfos: MutableList<ParseTimeInfo>,
        rule: TimeMergeRule
    ): MutableList<ParseTimeInfo> {
        // Mutates parseTimeInfos in place and returns the same list.
        var i = 0
        while (i < parseTimeInfos.size - 1) {
            var merged = false
            for (j in i + 1 until parseTimeInfos.size) {
                val timeInfo1 = parseTimeInfos[i]
                val timeInfo2 = parseTimeInfos[j]

                val mergedResult = rule.invoke(timeInfo1, timeInfo2, query)

                // 如果规则返回了单个时间段，表示合并成功
                if (mergedResult.size == 1) {
                    // After a merge, i is not advanced, so the joined span is tried again against
                    // the remaining entries. For example, A merges with B, then A+B is compared
                    // with C.
                    parseTimeInfos[i] = mergedResult[0]
                    parseTimeInfos.removeAt(j)
                    merged = true
                    break
                }
            }
            if (!merged) i++
        }
        return parseTimeInfos
    }

    /**
     * 处理解析时间信息结果列表，返回一个经过排序和去重的结果列表
     * 该函数通过排序和范围比较来确定哪些时间信息结果应该被保留或丢弃
     *
     * @param parseTimeInfoResults 解析时间信息结果的列表，每个元素是一个Pair，包含规则名和时间信息
     * @return 经过排序和去重后的结果列表，每个元素是一个Pair，包含规则名和最终确定的时间信息
     */
    private fun processResult(parseTimeInfoResults: List<Pair<String, ParseTimeInfo>>): List<Pair<String, ParseTimeInfo>> {
        // 对结果列表进行排序，排序依据是开始索引和结束索引，结束索引逆序
        val sortedList = parseTimeInfoResults.sortedWith(
            compareBy<Pair<String, ParseTimeInfo>> { it.second.startIdx }
                .thenByDescending { it.second.endIdx }
        )

        // 初始化最终结果列表
        val finalList = mutableListOf<Pair<String, ParseTimeInfo>>()

        // Sorting by startIdx ascending and endIdx descending puts the longest hit first for a
        // shared start, and every later entry starts at or after entry i. Example: A at 0..5 with
        // rank 1000 and B at 2..3 with rank 5 sort as A, B. A does not beat B, so A is dropped and
        // B is kept. Equal ranks, such as two unranked names, make compare false, so the earlier
        // entry loses.
        var i = 0

        // 遍历排序后的结果列表
        while (i < sortedList.size) {
            // 从当前项开始，确定冲突的最后一个索引
            var j = i + 1
            // Skips the entries that overlap item i and lose to it. These are dropped if i is kept.
            while (
                j < sortedList.size &&
                hasIntersection(
                    sortedList[i].second.startIdx..sortedList[i].second.endIdx,
                    sortedList[j].second.startIdx..sortedList[j].second.endIdx
                ) &&
                compare(sortedList[i].first, sortedList[j].first)
            ) {
                j++
            }

            // Every remaining entry overlaps i and loses to it, so i is kept and all of them are
            // dropped.
            if (j >= sortedList.size) {
                // 如果后面已没有未被覆盖的项，直接将当前项添加到最终结果列表中
                finalList.add(sortedList[i])
                break
            }

            // 比较当前项和下一项，决定哪个应该被保留
            if (
                !hasIntersection(
                    sortedList[i].second.startIdx..sortedList[i].second.endIdx,
                    sortedList[j].second.startIdx..sortedList[j].second.endIdx
                )
            ) {
                // j is the first entry that does not overlap i, so i is kept and scanning resumes
                // at j.
                finalList.add(sortedList[i])
                i = j
                continue
            } else if (compare(sortedList[i].first, sortedList[j].first)) {
                i = j
                continue
            }
            // Reached when j overlaps i and i does not beat it. Item i is discarded, and the
            // entries skipped because of it are considered again.
            i++
        }

        // 返回处理后的最终结果列表
        return finalList
    }


    /**
     * 替换查询语句中的非时间信息词汇
     * 该函数将特定的非时间信息词汇替换为等长度的星号，以保持原始字符串的长度
     *
     * @param query 用户输入的原始查询语句
     * @return 替换后的查询语句
     */
    private fun replaceNotTimeInfoWords(query: String): String {
        // Terms are joined unescaped as regex alternatives, so they are read as patterns, not
        // literals. Each match becomes as many stars, so positions in the result line up with the
        // input.
        val allTerms = notTimeInfoList + ambiguousTermsList
        val pattern = allTerms.joinToString("|")
        val regex = Regex(pattern)

        return regex.replace(query) { matchResult ->
            "*".repeat(matchResult.value.length)
        }
    }

    /**
     * 比较两个字符串所代表规则的优先级
     *
     * 本函数通过规则名称确定两个规则的优先级：首先检查两者是否存在预设的比较关系，
     * 如果存在，则按预设关系决定优先级；否则按规则的优先级排名比较，
     * 没有排名的规则优先级最低
     *
     * @param id1 第一个字符串，代表一个规则名称
     * @param id2 第二个字符串，代表另一个规则名称
     * @return 如果字符串id1代表的规则优先于id2，则返回true；否则返回false
     */
    fun compare(id1: String, id2: String): Boolean {
        // 首先检查是否预设了id1优先于id2
        if ((id1 to id2) in preCompareSet) {
            // A preset pair decides before ranks are consulted; for example, compare("8.3.7",
            // "7.10") is true whatever their ranks.
            return true
        }

        // 然后检查是否预设了id2优先于id1
        if ((id2 to id1) in preCompareSet) {
            return false
        }

        // Names missing from ruleIdToRank get Int.MAX_VALUE, the lowest priority. Because the
        // check is a strict less-than, equal ranks return false in both directions.
        val rank1 = ruleIdToRank[id1] ?: Int.MAX_VALUE
        val rank2 = ruleIdToRank[id2] ?: Int.MAX_VALUE

        return rank1.compareTo(rank2) < 0
    }
}
