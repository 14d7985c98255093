/*
 * Matches the trimmed query against configured regex templates and turns the first matching case
 * into a list of (resource, position) pairs sorted by ascending position. Before each template is
 * compiled, its "{keywords}" placeholder is replaced with the case's keywords joined by "|". The
 * compiled pattern is searched with find, so a match may sit anywhere in the query. Patterns and
 * their cases are tried in config order, and the first hit ends the search. A missing config, no
 * match, mismatched list sizes or a pattern that fails to compile each yield null.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.queryrule

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.RuleConfig
import com.oplus.oss.config.rule.SortQueryRegex
import java.util.regex.Pattern

/**
 * 组装结果排序需要的参数，返回结果是一个List<Pair<resource, position>>
 */
class SortQueryParser {
    data class SortQueryParserResult(val positionMap:List<Pair<String, Int>>)

    fun parse(query: String): SortQueryParserResult? {
        val sortedPositions = mutableListOf<Pair<String, Int>>()
        val trimQuery = query.trim()
        try {
            val patternConfigs = RuleConfig.getInstance().getSortQueryMatcher()?.patterns
            patternConfigs?.forEach { info: SortQueryRegex ->
                val pattern = info.regex
                for (case in info.cases) {
                    val keywordPattern = case.keywords.joinToString("|")
                    // Example: keywords ["a","b"] and regex "^x({keywords})" give "^x(a|b)". The
                    // keywords go in unescaped, so any regex characters in them keep their regex
                    // meaning.
                    val fullPattern = pattern.replace("{keywords}", keywordPattern)
                    val matcher = Pattern.compile(fullPattern).matcher(trimQuery)
                    if (matcher.find()) {
                        val resources = case.resource
                        val positions = case.sortedPosition
                        // A size mismatch returns null at once, without trying any later case or
                        // pattern.
                        if (resources.size != positions.size) {
                            DmpLog.debug("SortQueryParser", "resources and positions size not matched")
                            return null
                        }
                        resources.forEachIndexed { index, resource ->
                            sortedPositions.add(Pair(resource, positions[index]))
                        }
                        // The sort is stable, so equal positions keep their config order; e.g.
                        // [(r1,3),(r2,1)] becomes [(r2,1),(r1,3)].
                        if (sortedPositions.size > 1) {
                            sortedPositions.sortWith(PositionComparator())
                        }
                        DmpLog.debug("SortQueryParser","query:$trimQuery, $sortedPositions")
                        return SortQueryParserResult(sortedPositions)
                    }
                }
            }
        } catch (e: IllegalArgumentException) {
            DmpLog.reportThrowable("SortQueryParser", e)
        }
        DmpLog.debug("SortQueryParser","no patterns matched")
        return null
    }

    private class PositionComparator :Comparator<Pair<String, Int>> {
        override fun compare(
            p0: Pair<String, Int>,
            p1: Pair<String, Int>,
        ): Int = compareValues(p0.second, p1.second)
    }
}
