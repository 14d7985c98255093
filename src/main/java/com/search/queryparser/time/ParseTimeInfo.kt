package com.search.queryparser.time

import android.os.Bundle
import java.time.LocalDateTime

/**
 * 存放提取内容信息
 *
 * @param startTime - 提取的时间开始时间
 * @param endTime - 提取的时间结束时间
 * @param ruleName - 提取规则名称
 */
data class ParseTimeInfo(
    var startTime: LocalDateTime,
    var endTime: LocalDateTime,
    var startIdx: Int,
    var endIdx: Int,
    val ruleName: String,
    val matchType: String,
    var extra: Bundle? = null,
)
