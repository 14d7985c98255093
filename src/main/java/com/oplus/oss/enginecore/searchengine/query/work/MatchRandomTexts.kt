/*
 * Runs the same pipeline as matchLikeTexts for one resource, but starts from random text rows
 * rather than rows that match a word.
 */
package com.oplus.oss.enginecore.searchengine.query.work

import com.oplus.oss.enginecore.storageengine.DatabaseManager

import java.util.PriorityQueue

/**
 * Loads random texts of one resource, filters them and ranks them.
 */
internal fun matchRandomTexts(
    work: InSearchQueryGenerateWork,
    res2Id: Map.Entry<String, Int>,
    oneDayAgoMillis: Long,
    now: Long
): Pair<String, PriorityQueue<QueryGenerateWork.QueryCandidate>> {
    // Passes 10 and oneDayAgoMillis to the database. Unlike matchLikeTexts, this path writes no
    // debug log, so its result counts stay out of the logs.
    var queries = DatabaseManager.getInstance()
        .getRandomExtractTextInvlist(res2Id.value, 10, oneDayAgoMillis)
    queries = work.excludeRecentDocs(res2Id.key, res2Id.value, queries)
    queries = work.filterDocs(res2Id.key, res2Id.value, queries)
    queries = work.sortAndLimit(queries)
    queries = work.toQueueList(res2Id.value, queries)
    val candidates = work.buildQueue(queries, now)
    return Pair(res2Id.key, candidates)
}
