/*
 * Pairs a named regex with a function that maps its match to an optional ParseTimeInfo.
 */
package com.search.queryparser.time

import kotlin.text.MatchResult
import kotlin.text.Regex

data class TimeRule(
	var name: String,
	val regex: Regex,
	val parseTimeInfo: (MatchResult) -> ParseTimeInfo?
)
