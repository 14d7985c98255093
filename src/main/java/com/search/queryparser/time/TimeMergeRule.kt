package com.search.queryparser.time

/**
 * 合并两个时间解析结果，返回合并后的结果列表
 */
interface TimeMergeRule : (ParseTimeInfo, ParseTimeInfo, String) -> List<ParseTimeInfo>
