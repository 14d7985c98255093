/*
 * Reports the outcome of query recommendation back through an optional binder callback. Both paths
 * build an inner Bundle holding queryId, the incomplete source query and errorCode, then nest it
 * under "recommendQueryResult" in the Bundle passed to onResult. A null callback leaves only the
 * log output, and a dead binder is logged and ignored.
 */
package com.oplus.oss.enginecore.searchengine.query

import android.os.Bundle
import android.os.DeadObjectException
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.query.work.RecommendQuery
import com.oplus.oss.enginecore.searchengine.query.work.RecommendQueryList

class QueryCallback(private val callback: IApiCallback?) {

    fun reportError(code: Int, msg: String, queryId: String, sourceQuery: String) {
        DmpLog.report(TAG, "onError code=$code, msg=$msg, query=$queryId")
        val result = Bundle()
        result.putString("queryId", queryId)
        result.putString("inCompleteQuery", sourceQuery)
        result.putInt("errorCode", code)
        result.putString("errorMsg", msg)

        try {
            // The outer code is always 0 and the string always empty, even on error, so receivers
            // must read errorCode inside the nested bundle.
            callback?.onResult(
                0,
                "",
                Bundle().apply {
                    putBundle("recommendQueryResult", result)
                }
            )
        } catch (e: DeadObjectException) {
            DmpLog.error(TAG, "onError, binder is dead")
        }
    }

    fun reportGenerated(recommendQuery: List<RecommendQuery>?, queryId: String, sourceQuery: String) {
        // A null or empty list is reported as error 2, and no show event is traced.
        if (recommendQuery.isNullOrEmpty()) {
            reportError(2, "no query hit user input", queryId, sourceQuery)
            return
        }
        // The !! throws if the helper returns null; an empty string is reported as error 3
        // instead.
        val json = GsonHelper.toJsonSerializeNulls(RecommendQueryList(recommendQuery))!!
        if (json.isEmpty()) {
            reportError(3, "query serialization failed", queryId, sourceQuery)
            return
        }

        DmpLog.info(TAG, "onQueryGenerated ${recommendQuery.size}")
        // The show event is traced before delivery, so it is recorded even when the binder turns
        // out to be dead.
        AIAskEvent.traceQueryRecommendShow(sourceQuery, json)

        val result = Bundle()
        result.putString("queryId", queryId)
        result.putString("inCompleteQuery", sourceQuery)
        result.putInt("errorCode", 0)
        // A successful result carries the serialized list in place of errorMsg, with errorCode 0.
        result.putString("recommendQueryList", json)
        try {
            callback?.onResult(
                0,
                "",
                Bundle().apply {
                    putBundle("recommendQueryResult", result)
                }
            )
        } catch (e: DeadObjectException) {
            DmpLog.error(TAG, "onQueryGenerated, binder is dead")
        }
    }

    companion object {
        private const val TAG = "QueryCallback"
    }

}
