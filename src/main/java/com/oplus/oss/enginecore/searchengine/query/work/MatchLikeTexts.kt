/*
 * Runs the LIKE lookup for one resource: it fetches text rows matching likeWord from the database
 * and then runs them through the work's exclusion, filter, sort-and-limit and queue-conversion
 * steps, in that order. It builds ranked candidates using now and returns them paired with the
 * resource name.
 */
package com.oplus.oss.enginecore.searchengine.query.work

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.DatabaseManager

import java.util.PriorityQueue

/**
 * Loads the texts of one resource that match [likeWord], filters them and ranks them.
 */
internal fun matchLikeTexts(
    work: InSearchQueryGenerateWork,
    res2Id: Map.Entry<String, Int>,
    likeWord: String,
    oneDayAgoMillis: Long,
    now: Long
): Pair<String, PriorityQueue<QueryGenerateWork.QueryCandidate>> {
    // The resource id (value) goes to the database; the name (key) drives the filtering, the log
    // entry and the result key.
    var queries = DatabaseManager.getInstance()
        .getLikelyExtractTextInvlist(res2Id.value, likeWord, oneDayAgoMillis)
    queries = work.excludeRecentDocs(res2Id.key, res2Id.value, queries)
    queries = work.filterDocs(res2Id.key, res2Id.value, queries)
    queries = work.sortAndLimit(queries)
    queries = work.toQueueList(res2Id.value, queries)
    val candidates = work.buildQueue(queries, now)
    DmpLog.debug("InSearchQueryGenerateWork", "matchLikeStrategy res=" + res2Id.key + " result=" + candidates.size)
    return Pair(res2Id.key, candidates)
}
