/*
 * Maps a strategy name to the matching call on the work; unknown names do nothing.
 */
package com.oplus.oss.enginecore.searchengine.query.work

internal suspend fun runFallbackStrategy(
    strategy: String,
    work: InSearchQueryGenerateWork,
    res2Id: Map<String, Int>,
    term: String?
) {
    // Every branch but appNameMemory applies !! to term, so a null term throws
    // NullPointerException there.
    when (strategy) {
        "termPrefix" -> work.callMatchTermPrefixStrategyWithQuery(res2Id, term!!)
        "like" -> work.callMatchLikeStrategyOptional("like", res2Id, term!!)
        "term" -> work.callMatchTermStrategyWithQuery(res2Id, term!!)
        "appNameMemory" -> work.callMatchAppNameMemory(res2Id)
        else -> {}
    }
}
