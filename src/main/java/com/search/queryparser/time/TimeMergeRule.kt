/*
 * As a fun interface, a merge rule can be written as a lambda.
 */
package com.search.queryparser.time

/**
 * 合并两个时间解析结果，返回合并后的结果列表
 */
fun interface TimeMergeRule {
    fun invoke(timeInfo1: ParseTimeInfo, timeInfo2: ParseTimeInfo, originalText: String): List<ParseTimeInfo>
}
