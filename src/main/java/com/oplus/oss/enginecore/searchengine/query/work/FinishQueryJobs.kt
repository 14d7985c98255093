package com.oplus.oss.enginecore.searchengine.query.work

import com.oplus.oss.common.utils.DmpLog

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/** Tail of the query pipeline: wait for the first job, wait for all jobs unless the LIKE strategy
 * already has enough results, fall back to tokenized matching when every strategy came back empty,
 * report the merged result, and release the work. */
internal suspend fun finishQueryJobs(
    work: InSearchQueryGenerateWork,
    jobs: List<Job>,
    strategies: List<String>,
    res2Id: Map<String, Int>
) {
    // The first job is always awaited, so an empty jobs list throws.
    jobs[0].join()
    val likeResults = work.strategyResults()["like"]
    // With five or more LIKE results, the other jobs are not awaited and may still be running;
    // missing LIKE results mean waiting for all.
    if (likeResults == null || likeResults.size < 5) {
        jobs.joinAll()
    }

    val recommendQueries: MutableList<RecommendQuery> = ArrayList()
    // Results are appended in strategies order, so earlier strategies come first.
    for (st in strategies) {
        val tmpResults = work.strategyResults()[st]
        if (tmpResults != null && tmpResults.isNotEmpty()) {
            recommendQueries.addAll(tmpResults)
        }
    }

    // Tokenized fallback: only for short queries when every strategy came back empty.
    val finalQueries: List<RecommendQuery> = if (
        recommendQueries.isEmpty() &&
        work.getIncompleteQuery().length <= 8
    ) {
        work.callMatchTokenizedFallbackStrategy(res2Id, strategies)
    } else {
        recommendQueries
    }
    val cachedQueries = work.applyResultCache(finalQueries)
    val totalResult = work.mergeResults(cachedQueries)
    DmpLog.info("InSearchQueryGenerateWork", "[caller=" + work.callerTag() + "] all job done")
    val cb = work.getCallback()
    cb?.reportGenerated(totalResult.toList(), work.getQueryText(), work.getIncompleteQuery())
    // Released only after the callback has been reported.
    work.release()
}
