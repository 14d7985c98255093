/*
 * Builds the Bundle sent to the search engine for an AI search over one resource. buildRequest
 * serialises a JSON request whose search fields pair every remotely configured tokenize strategy
 * with every field name of the resource. It wraps that JSON with a search type and version and may
 * attach ground-truth attributes taken from a recommend query. getSearchFields maps resource names
 * to indexed field names and throws for unknown ones. The third-party file resource instead reads
 * its fields from the index config for its configured resource id.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.os.Bundle
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.query.work.GroundTruth
import com.oplus.oss.enginecore.searchengine.query.work.RecommendQuery
import org.json.JSONArray
import org.json.JSONObject

object SearchRequestBuilder {
    fun buildRequest(
        resource: String,
        keyword: String,
        needDetail: Boolean = false,
        extraParams: Bundle?,
        recommendQuery: RecommendQuery? = null
    ): Bundle {
        // A null bundle and a missing key both give -1 for chunkNum.
        val chunkNum = extraParams?.getInt("chunkNum", -1) ?: -1
        val searchRequest = JSONObject()
        searchRequest.put("index", resource)
        searchRequest.put("keyword", keyword)
        searchRequest.put("chunkNum", chunkNum)
        val searchFields = JSONArray()
        // Each strategy is paired with each field, so 2 strategies and the 3 note fields produce 6
        // searchFields entries, all with boost 1.0.
        val tokenizeStrategies =
            RUSManager.getInstance().getRUSConfig().aiSearchConfig.tokenizeStrategies
        // Resolved before the loop, so an unsupported resource throws IllegalArgumentException
        // before any field entry is built.
        val fieldNames = getSearchFields(resource)
        for (strategy in tokenizeStrategies) {
            for (fieldName in fieldNames) {
                val fieldConfig = JSONObject()
                fieldConfig.put("strategy", strategy)
                fieldConfig.put("fieldName", fieldName)
                fieldConfig.put("fieldBoost", 1.0)
                searchFields.put(fieldConfig)
            }
        }
        val searchStrategy = JSONObject()
        searchStrategy.put("searchFields", searchFields)
        searchStrategy.put("fieldRelation", "UnionFieldStrategy")
        searchRequest.put("searchStrategy", searchStrategy)
        searchRequest.put("pageNum", 1)
        // Only the first page is requested, and its size is the configured top-K.
        searchRequest.put("pageSize", OSSConfig.getInstance().getAiSearchTopK())
        searchRequest.put("needDetail", needDetail)

        val searchCompress = Bundle()
        searchCompress.putString("request", searchRequest.toString())
        searchCompress.putString("searchType", "ai")
        searchCompress.putInt("version", 100)

        val groundTruthMsgs = recommendQuery?.groundTruthMsgs
        // Only the first ground-truth message whose resource equals this resource is used; later
        // matches are ignored.
        val groundTruth: GroundTruth? = if (recommendQuery == null || groundTruthMsgs == null) {
            null
        } else {
            groundTruthMsgs.firstOrNull { it.resource == resource }
        }
        val extractText = groundTruth?.text
        val extractTextType = groundTruth?.textType
        // Additional attributes are attached only when the matching message has both a text and a
        // text type.
        if (extractText != null && extractTextType != null) {
            // coerceAtLeast(1) keeps the divisor above zero; with maxGroundTruthRecall 10 and 3
            // messages the share is (10 + 3 - 1) / 3 = 4 per resource.
            val groundTruthSize = groundTruthMsgs?.size?.coerceAtLeast(1) ?: 1
            // 按资源数平分最大召回数，向上取整
            val groundTruthMaxRecall = (RUSManager.getInstance()
                .getRUSConfig().aiSearchConfig.recommendQueryConfig.maxGroundTruthRecall + groundTruthSize - 1) / groundTruthSize
            val groundTruthAttr = Bundle()
            groundTruthAttr.putString("extractText", extractText)
            groundTruthAttr.putInt("extractTextType", extractTextType)
            groundTruthAttr.putInt("groundTruthMaxRecall", groundTruthMaxRecall)
            // docId is added to the attributes only when the message carries one.
            groundTruth?.docId?.let { groundTruthAttr.putInt("docId", it) }
            searchCompress.putBundle("additionalAttributes", groundTruthAttr)
        }

        return searchCompress
    }

    fun getSearchFields(resource: String): List<String> = when (resource) {
        "file" -> listOf("searchName")
        "gallery" -> listOf("ocr")
        "settings" -> listOf(
            "data_title_normalized_search",
            "breadCrumbs_search",
            "data_keywords_search"
        )
        "calendarTodo" -> listOf("content")
        "calendar" -> listOf(
            "name_search",
            "description_search",
            "location_search",
            "type_search"
        )
        "com.coloros.note#note" -> listOf("title", "text", "folder_name")
        "com.oneplus.note#note" -> listOf("title", "text", "folder_name")
        "com.coloros.note#todo" -> listOf("content")
        "com.oneplus.note#todo" -> listOf("content")
        "com.oplus.aimemory#billsDonate_Bills" -> listOf(
            "merchantName",
            "detail"
        )
        "com.oplus.aimemory#donate_AIMemory" -> listOf(
            "titleSummary",
            "dataText"
        )
        "com.coloros.filemanager#third_app_file" -> getThirdAppSearchFields()
        else -> throw IllegalArgumentException("resource[${resource}] not support!")
    }

    /**
     * Returns an empty list when no index config exists for the configured version, which leaves
     * buildRequest with no search fields for that resource.
     */
    fun getThirdAppSearchFields(): List<String> {
        val version = OSSConfig.getInstance()
            .getResourceId("com.coloros.filemanager#third_app_file")
        val indexConfig = ConfigManager.getInstance()
            .getIndexConfig("com.coloros.filemanager#third_app_file", version)
        if (indexConfig != null) {
            return indexConfig.searchFieldConfigs.map { it.fieldName }
        }

        return emptyList()
    }
}
