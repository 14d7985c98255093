/*
 * Makes three calls on the optional AI service for one query: a bill check, a general
 * classification and a bill-intent extraction. Each call runs on the IO dispatcher and logs its
 * own duration. Each turns any Exception into null, so null can mean no client, no answer or a
 * failure. The first two calls send a masked query. The intent extraction builds its request from
 * the unmasked query.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import android.os.Bundle
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.ai.data.QueryClassifyData
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.completer.RequestParameterManager
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillIntentRequest
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 查询分类助手
 */
class QueryClassifyHelper(
    private val query: String,
    private val queryId: String,
    private val caller: String,
    private val extras: Bundle?,
    private val aiClient: AiSearchService?
) {
    companion object {
        const val TAG = "QueryClassifyHelper"

        /**
         * Exposed to Java as a static getter. The value is in milliseconds.
         */
        @JvmStatic
        val TIMEOUT: Long
            get() = 3000L // 超时时间：3秒
    }

    /**
     * 分类查询类型：账单/其他
     */
    suspend fun classifyBillQuery(): Boolean? = withContext(Dispatchers.IO) {
        try {
            val start = System.currentTimeMillis()
            // Only the masked text is sent to the service; props carries queryId under the
            // requestID key.
            val maskedQuery = DataMaskManager.getInstance().doDataMask(queryId, query)
            val props = mutableMapOf<String, Any>("requestID" to queryId)
            // When aiClient is null, no call is made and the result is null, the same value the
            // catch returns on failure.
            val result = aiClient?.evaluateQuery(maskedQuery, props)

            DmpLog.debug(TAG, "Bill classification duration: ${System.currentTimeMillis() - start}ms, isBilling=$result")
            result
        } catch (e: Exception) {
            DmpLog.report(TAG, "Bill classification error: ${e.message}")
            null
        }
    }

    /**
     * 查询分类
     */
    suspend fun classifyQuery(): QueryClassifyData? = withContext(Dispatchers.IO) {
        try {
            val start = System.currentTimeMillis()
            val maskedQuery = DataMaskManager.getInstance().doDataMask(queryId, query)
            val props = mutableMapOf<String, Any>("requestID" to queryId)
            // Unlike the bill check, this lets RequestParameterManager add parameters drawn from
            // caller and extras into props before the call.
            RequestParameterManager.fillRequestParameters(caller, props, extras)
            val result = aiClient?.classifyQuery(maskedQuery, props)
            DmpLog.debug(TAG, "Query classification duration: ${System.currentTimeMillis() - start}ms")
            result
        } catch (e: Exception) {
            // Only this method also traces its failure as an event against queryId.
            AIAskEvent.traceClassifyQueryError(queryId, "Query classification error")
            DmpLog.report(TAG, "Query classification error: ${e.message}")
            null
        }
    }

    /**
     * 识别账单意图
     */
    suspend fun extractBillIntent(): BillQueryIntent? = withContext(Dispatchers.IO) {
        try {
            val start = System.currentTimeMillis()
            // The request is built from the raw query, not a masked one.
            val request = BillIntentRequest.create(query, queryId)
            val intent = aiClient?.recognizeBillIntent(request)
            DmpLog.debug(
                TAG,
                "Bill intent extraction duration: ${System.currentTimeMillis() - start}ms, hasIntent=${intent != null}"
            )
            intent
        } catch (e: Exception) {
            DmpLog.report(TAG, "Bill intent extraction error: ${e.message}")
            null
        }
    }
}
