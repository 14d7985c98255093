/*
 * Builds a request map for a bypass-search row from the resource's configured LLM request layout.
 * generateData accepts only a SearchResultCursor and reads the header and metadata field mappings
 * from ConfigManager. It pulls each source column through extractCursorValue, which applies the
 * configured processor via BypassStrategyUtil, and stores the result under the dest key or else
 * the source name. It then writes the docID back to the cursor, adds a recall type to local
 * results and masks textContent for remote requests when masking is enabled. A failed cursor or
 * config check returns "" instead of a map.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.annotation.SuppressLint
import android.database.Cursor
import com.oplus.oss.bypasssearch.BypassStrategyUtil
import com.oplus.oss.bypasssearch.SearchResultCursor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager

class TransMetadataGenerator(
    private val queryId: String,
    resource: String?,
    isDataMask: Boolean
) : BaseLlmMetadataGenerator(resource, isDataMask) {

    @SuppressLint("Range")
    override fun generateData(
        resource: String,
        cursor: Cursor,
        isLocal: Boolean
    ): Any {
        // Any other cursor type returns an empty string, so callers receive a String rather than a
        // map.
        if (cursor !is SearchResultCursor) {
            DmpLog.report(TAG, "cursor is not TransCursor")
            return ""
        }
        val llmRequestConfig = ConfigManager.getInstance().getLLMRequestConfig(resource)
        val llmCoreConfig = llmRequestConfig.getLLMRequestCoreConfig()
        val headers = llmCoreConfig?.header
        val dataType = llmCoreConfig?.dataType
        val metaData = llmCoreConfig?.metaData
        // Header, data type and metadata config must all be present; otherwise "" is returned, and
        // the reason is logged only in debug builds.
        if (dataType == null || metaData == null || headers == null) {
            if (DmpLog.isApkInDebug()) {
                DmpLog.report(
                    TAG,
                    "$resource LLMRequestCoreConfig is Invalid:dataType=$dataType,metadata=${metaData},header=$headers"
                )
            }
            return ""
        }
        val requestData = hashMapOf<String, Any>()
        requestData["dataType"] = dataType
        // Null header entries are skipped, and a header without dest is stored under its source
        // column name.
        for (header in headers.filterNotNull()) {
            val headKey = header.source
            val clazz = header.processorClass
            val method = header.processorMethod
            val columnKey = header.dest?.let { it } ?: headKey
            val value = extractCursorValue(
                headKey,
                clazz,
                method,
                cursor.asCursor()
            )
            // Null values are left out, so a header whose column is absent or null adds no key.
            if (value != null) {
                requestData[columnKey] = value
            }
        }

        val metaMap = hashMapOf<String, Any>()
        for (data in metaData.filterNotNull()) {
            val columnKey = data.source
            val clazz = data.processorClass
            val method = data.processorMethod
            val metaKey = data.dest?.let { it } ?: columnKey
            val value = extractCursorValue(
                columnKey,
                clazz,
                method,
                cursor.asCursor()
            )
            if (value != null) {
                metaMap[metaKey] = value
            }
        }
        requestData["metadata"] = metaMap
        // The cursor gets a doc id only when some header produced a docID, and it receives the
        // value's string form.
        requestData["docID"]?.let {
            cursor.addDocId(it.toString())
        }
        // 本地搜索需要增加RecallType字段
        if (isLocal) {
            requestData["recallType"] = "BypassGeneratorRecall"
        }

        // A textContent that is absent or not a String becomes null here and is finally stored as
        // "".
        var textContent = requestData["textContent"] as? String
        textContent?.let {
            // Masking applies only to remote requests and only when dataMaskEnabled is set.
            if (dataMaskEnabled && !isLocal) {
                textContent = DataMaskManager.getInstance().doDataMask(
                    queryId,
                    it
                )
            }
        }
        requestData["textContent"] = textContent?.let { it } ?: ""
        return requestData
    }

    fun extractCursorValue(
        columnKey: String,
        processClass: String?,
        processMethod: String?,
        innerCursor: Cursor
    ): Any? {
        var value: Any? = null
        // An empty key or absent column yields null, and a null column value returns null before
        // any transform runs.
        if (columnKey.isNotEmpty()) {
            val index = innerCursor.getColumnIndex(columnKey)
            if (index != -1) {
                val columnValue = innerCursor.getString(index) ?: return null
                value = BypassStrategyUtil.transformData(
                    columnValue,
                    processClass,
                    processMethod
                )
            }
        }
        return value
    }

    companion object {
        private const val TAG = "TransMetadataGenerator"
    }
}
