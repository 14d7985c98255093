/*
 * Applies a batch of recommended-query click reports. Each query that carries both a click flag
 * and a timestamp has its ground-truth entries resolved to a configured resource id and then to a
 * stored click attribute, which is handed the click outcome. Every clicked resource is gathered
 * into one set and passed once to ResourceWeightConfig.adjustWeights after the loop. Queries
 * marked clicked are then traced as a suggestion event. The work cannot repeat, its prepare,
 * cancel and release steps do nothing, and await returns true.
 */
package com.oplus.oss.enginecore.searchengine.query.work

import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager

class QueryClickWork(caller: String, val queries: RecommendQueryList) : QueryWork(caller) {
    companion object {
        private const val TAG = "QueryClickWork"
    }

    override fun canRepeat() = false

    override fun cancel() = Unit

    override fun release() = Unit

    override fun prepare() = Unit

    override suspend fun execute() {
        // A set, so a resource clicked in several queries or entries is promoted only once per
        // batch.
        val hasNewClick = HashSet<String>()
        for (rq in queries.queryList) {
            val isClick = rq.click
            val timestamp = rq.timeStamp
            // Queries missing either value are skipped whole, including ones that were shown but
            // not clicked.
            if (isClick == null || timestamp == null) {
                DmpLog.debug(TAG, "ignore clickEvent due to no click event found")
                continue
            }
            val groundTruth = rq.groundTruthMsgs ?: continue
            for (gt in groundTruth) {
                val res = gt.resource
                if (res == null) {
                    DmpLog.debug(TAG, "ignore clickEvent due to no resource found")
                    continue
                }

                val resId = ConfigManager.getInstance().getResourceId(res)
                // -1 means the configuration does not know the resource, so the entry neither
                // counts as a click nor reaches the database.
                if (resId == -1) {
                    DmpLog.report(TAG, "ignore clickEvent of $res")
                    continue
                }

                // 统计所有点击过的资源
                if (isClick) {
                    // Recorded before the text checks, so a clicked resource still counts toward
                    // its weight even if its entry has no text or no stored record.
                    hasNewClick.add(res)
                }

                val text = gt.text
                val textType = gt.textType
                if (text == null || textType == null) {
                    DmpLog.report(TAG, "ignore clickEvent due to no text ")
                    continue
                }
                // The record is looked up by resource id, text type and text, and it gets both
                // clicked and unclicked outcomes with the query timestamp.
                val equity = DatabaseManager.getInstance().getClickAttribute(resId, textType, text)
                if (equity == null) {
                    DmpLog.report(TAG, "ignore clickEvent due to no record for $text")
                    continue
                }
                equity.handleClick(isClick, timestamp)
            }
        }

        // 统一调整资源权重
        if (!hasNewClick.isNullOrEmpty()) {
            // Weights change only when at least one known resource was clicked.
            ResourceWeightConfig.adjustWeights(hasNewClick)
        }

        // 上报被点击的问句
        if (queries.queryList.isNullOrEmpty()) {
            return
        }
        val hotList = mutableListOf<RecommendQuery>()
        for (rq in queries.queryList) {
            // Compared with true because click is nullable. This loop does not check the
            // timestamp, so a clicked query without one is still reported.
            if (rq.click == true) {
                hotList.add(rq)
            }
        }
        if (hotList.isNullOrEmpty()) {
            return
        }

        // The payload is the list's string form, built from each RecommendQuery.toString.
        AIAskEvent.traceQuerySuggestion(hotList.toString())
    }

    /**
     * execute has already finished its work when it returns, so there is nothing to wait for.
     */
    override fun await() = true
}
