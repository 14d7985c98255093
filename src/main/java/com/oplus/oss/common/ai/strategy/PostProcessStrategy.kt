/*
 * Turns model query output plus local search cursors into a grouped, highlighted hit list and a
 * jump type. process stores the request bundle and input and builds the BypassFilterParam that the
 * cursor helpers read. It then calls generateFinalResult and releases each SearchResultCursor
 * afterwards. generateFinalResult first resolves each model result into a document map, then
 * appends local bypass hits per cursor, orders the groups by the highlight query, adds highlight
 * fields and may drop picture hits. requestBundle, currentInput and searchOptions are reset on
 * each process call, so the helpers rely on process having run first.
 */
package com.oplus.oss.common.ai.strategy

import android.database.Cursor
import android.os.Bundle
import com.google.gson.JsonArray
import com.oplus.oss.bypasssearch.BypassFilterParam
import com.oplus.oss.bypasssearch.SearchResultCursor
import com.oplus.oss.common.ai.AISearchHelper
import com.oplus.oss.common.ai.strategy.cloudsearchstrategy.CloudResourceProcessor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.aisearch.queryrule.SortQueryParser
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import com.oplus.oss.enginecore.searchengine.explainvalue.IAISearchCursor
import com.oplus.oss.enginecore.storageengine.adapter.ThumbnailTableAdapter

/**
 * 模型查询结果之后的业务逻辑
 *
 * @property requestBundle :请求参数
 * @property currentInput :缓存input
 */
class PostProcessStrategy : Processor<PostInputData, PostOutputData> {
    /**
     * Read by reorderByHighlightQuery for the "content" and "highlightQueryKey" entries.
     */
    private var requestBundle: Bundle? = null
    /**
     * Read by appendToGroup to decide whether picture hits are prepended.
     */
    private var currentInput: PostInputData? = null

    /**
     * output, resultIds and chunkIDList are parallel lists read by the same index. Only the
     * shortest of them is walked, and chunkIDList is ignored when it is empty.
     */
    private fun generateFinalResult(
        output: List<String>,
        resultIds: List<String>,
        chunkIDList: List<String>,
        metaData: List<FieldStore?>,
        probeResult: List<String>?,
        cursorList: List<Cursor?>?,
        searchKeywords: List<String>,
        bundle: Bundle?,
        query2Tems: HashMap<String, HashSet<String>>,
        caller: String,
        cloudData: Map<String, JsonArray>?
    ): FinalResult {
        // Set when the gallery recall cursor holds a row whose type flags meet the removal
        // condition below; only then are Picture hits filtered.
        var galleryNeedRemove = false
        val galleryRecallDocIdList: MutableList<String> = mutableListOf()
        // The gallery scan runs only when process set searchIntent, which needs queryIntent ==
        // "search".
        if (searchOptions?.searchIntent == true) {
            cursorList?.firstOrNull { it is SearchResultCursor }?.let { searchResultCursor ->
                searchResultCursor as SearchResultCursor

                while (searchResultCursor.resolveCursor().moveToNext()) {
                    val docIdIndex = searchResultCursor.resolveCursor().getColumnIndex("docID")
                    val typeIndex = searchResultCursor.resolveCursor().getColumnIndex("type")
                    when {
                        // Rows missing either column are skipped, so they add no recall ID and
                        // cannot set the flag.
                        typeIndex < 0 || docIdIndex < 0 -> continue
                        else -> {
                            galleryRecallDocIdList.add(searchResultCursor.resolveCursor().getString(docIdIndex))
                            val curTypes = searchResultCursor.resolveCursor().getString(typeIndex)

                            // The type column is a comma-separated list of integers that are
                            // summed, so each part must parse as an integer. For example, "16,1"
                            // sums to 17, which has 0x10 and 0x01 set and causes no removal, while
                            // "32" sets the flag.
                            val sum = curTypes.split(",").fold(0) { a, i -> a + i.toInt() }
                            if (sum != -1 && (sum and 0x10 > 0 || sum and 0x20 > 0) && sum and 0x01 <= 0) {
                                galleryNeedRemove = true
                            }
                        }
                    }
                }
                // Rewinds the cursor after the full scan so it is not left past its last row.
                searchResultCursor.resolveCursor().moveToFirst()
            }
            DmpLog.debug(
                TAG,
                "generateFinalResultV2. needRemove: $galleryNeedRemove, galleryRecallDocIdList: $galleryRecallDocIdList"
            )
        }
        // Groups are keyed by resource, and LinkedHashMap keeps the order in which groups first
        // appear.
        val resources = LinkedHashMap<String, java.util.ArrayList<Map<String, Any?>>>()
        // For example, 5 outputs, 4 IDs and 3 chunk IDs give 3 iterations; with no chunk IDs the
        // count is 4.
        val minSize = Math.min(output.size, resultIds.size)
        val minSizeWithChunk = if (chunkIDList.isNotEmpty()) {
            Math.min(minSize, chunkIDList.size)
        } else {
            minSize
        }
        var hasLlmResults = false
        for (index in 0 until minSizeWithChunk) {
            val resource = output[index]
            val docId = resultIds[index]
            val chunkId = if (chunkIDList.isNotEmpty()) chunkIDList[index] else ""
            val metaDataSingle = if (index < metaData.size) metaData[index] else null
            // Cloud resources are stored under the raw resource name and replace any earlier list
            // for that key. A null from the handler skips the index.
            if (ConfigManager.getInstance().getRUSConfig().getAISearchConfig().isCloudResource(resource)) {
                val data = CloudResourceProcessor.handle(resource, caller, cloudData) ?: continue
                resources[resource] = data as java.util.ArrayList<Map<String, Any?>>
            } else {
                // Local results come from metadata or a matching cursor, and are grouped under the
                // display name.
                val docInfo = resolveDocument(resource, docId, chunkId, metaDataSingle, cursorList) ?: continue
                val key = AISearchHelper.toDisplayResource(resource)
                if (!resources.containsKey(key)) resources[key] = ArrayList()
                resources[key]?.add(docInfo as java.util.HashMap<String, Any?>)
            }
            // Reached only when a document was actually added, so hasLlmResults means at least one
            // model hit.
            hasLlmResults = true
        }
        var hasBypassResults = false
        // Each SearchResultCursor contributes its local hits, copied into fresh HashMaps, under
        // its own resource group.
        cursorList?.forEach { cursor ->
            collectBypassHits(output, resultIds, cursorList, cursor)?.let {
                appendToGroup(resources, ArrayList(it.map { item -> HashMap(item) }), (cursor as IAISearchCursor).getResource())
                hasBypassResults = true
            }
        }
        val hits: MutableList<Map<String, Any?>> = mutableListOf()
        // Flattens the groups in their final order into one list.
        for (entry in reorderByHighlightQuery(resources).values) {
            hits.addAll(entry)
        }
        // With no hits at all, the jump type is 0 and buildHits returns null.
        if (hits.isEmpty()) {
            return FinalResult(0, buildHits(emptyList(), probeResult ?: emptyList()))
        }

        // 添加标红字段
        val hitsWithHighlight: MutableList<Map<String, Any?>> = mutableListOf()
        if (hits.isNotEmpty()) {
            for (doc in hits) {
                val resource = doc["resource"] as? String
                // buildDocumentMap stores docID and chunkID as Int. Values of any other type read
                // as null here.
                val docId = doc["docID"] as? Int
                val chunkId = doc["chunkID"] as? Int

                val highlightFields = AISearchHelper.buildChunkHighlightMap(
                    resource,
                    docId,
                    chunkId,
                    searchKeywords,
                    doc,
                    bundle,
                    query2Tems
                )

                // The highlight is added to a copy, so the map held in resources is left
                // unchanged.
                if (highlightFields != null) {
                    val mutableDoc = doc.toMutableMap()
                    mutableDoc["highlight"] = highlightFields
                    hitsWithHighlight.add(mutableDoc)
                } else {
                    hitsWithHighlight.add(doc)
                }
            }
        }

        // 删除不在召回列表中的图片搜索结果
        var finalResult: List<Map<String, Any?>> = hitsWithHighlight
        // Only Picture hits are checked. A Picture doc with docID 7 survives only if "7" was read
        // from the recall cursor.
        if (galleryNeedRemove) {
            val recallDocIdSet = galleryRecallDocIdList.toSet()
            finalResult = finalResult.filter {
                it["resource"] != "Picture" || recallDocIdSet.contains(it["docID"]?.toString())
            }
        }

        // 2 if any model result produced a document, else 1 if any cursor produced bypass hits,
        // else 0. The value is computed before the picture filter, so it holds even if that filter
        // removes every hit.
        val jumpType = if (hasLlmResults) 2 else if (hasBypassResults) 1 else 0
        return FinalResult(jumpType, buildHits(finalResult, probeResult ?: emptyList()))
    }

    /**
     * A negative docId gives null when cursors exist. Otherwise the resource must have a cloud
     * resource ID or an external-resource entry, and docId must be numeric. For example, "abc"
     * with a null cursorList enters the first branch, fails the numeric check, is logged and
     * returns null. The map is built from metadata when present; otherwise it is looked up in a
     * cursor.
     */
    private fun resolveDocument(resource: String, docId: String, chunkId: String?, metaData: FieldStore?, cursorList: List<Cursor?>?): Map<String, Any>? {
        val hasCloudConfig = ConfigManager.getInstance().getResourceId(resource) != -1
        val hasVdbConfig = RUSManager.getInstance().getRUSConfig().getAISearchConfig().getExternalResources().containsKey(resource)
        val numericDocId = docId.toIntOrNull()
        if (numericDocId != null && numericDocId >= 0 || cursorList == null) {
            if ((!hasCloudConfig && !hasVdbConfig) || docId.toIntOrNull() == null) {
                DmpLog.error(TAG, "resource: [$resource,$resource] docID : [$docId] is invalid")
                return null
            } else {
                return if (metaData == null) {
                    findMatchingDoc(docId, resource, cursorList)
                } else {
                    buildDocumentMap(resource, docId, chunkId, metaData)
                }
            }
        } else {
            return null
        }
    }

    /**
     * Copies each configured stored field that has a non-null value in metaData. docId must be
     * numeric, because it is parsed with toInt without a fallback.
     */
    private fun buildDocumentMap(resource: String, docId: String, chunkId: String?, metaData: FieldStore): Map<String, Any> {
        val fieldList = AISearchHelper.getStoreFieldConfigs(resource)
        val document = linkedMapOf<String, Any>()
        fieldList.forEach { field ->
            val fieldValue = metaData.getFieldValue(field.field.toShort()) ?: return@forEach
            document[field.fieldName] = fieldValue
        }
        // chunkID is added only when it is non-empty and not negative. A non-numeric chunkId
        // throws here.
        if (chunkId?.isNotEmpty() == true && chunkId.toInt() >= 0) {
            document["chunkID"] = chunkId.toInt()
        }
        document["docID"] = docId.toInt()
        document["resource"] = resource

        // Gallery docs are relabelled Picture and their date fields swapped. The normalized
        // date_modified becomes "date", and the previous "date" value, or "" if there was none,
        // becomes date_modified.
        if (resource == "gallery") {
            val dateModified = document["date"]
            document["resource"] = "Picture"

            if (document.containsKey("date_modified")) {
                document["date_modified"]?.let {
                    document["date"] = normalizeTimestamp(it)
                }
                document.remove("date_modified")
            } else {
                DmpLog.report(TAG, "no valid timeStamp key=date_modified")
            }
            document["date_modified"] = dateModified ?: ""
        }
        // The thumbnail is looked up by the resource's configured ID and the numeric docId.
        document["thumbnailUri"] = ThumbnailTableAdapter.getThumbnailUri(ConfigManager.getInstance().getResourceId(resource), docId.toInt())
        if (resource == "com.coloros.filemanager#third_app_file") {
            // The app label is derived from the document's "package" field.
            document["appName"] = AISearchHelper.getAppLabel(document["package"])
        }
        return document
    }

    /**
     * Returns the data from the first SearchResultCursor whose resource matches, directly or
     * through mapLlmDataTypeToResource, and which yields a non-null document. Cursors returning
     * null are passed over.
     */
    private fun findMatchingDoc(docId: String, resource: String, cursorList: List<Cursor?>?): Map<String, Any>? {
        cursorList?.firstNotNullOfOrNull { cursor ->
            if (cursor is SearchResultCursor && (AISearchHelper.mapLlmDataTypeToResource(cursor.getResource()) == resource || resource == cursor.getResource())) {
                cursor.getDocumentData(docId, cursor.getResource(), searchOptions ?: BypassFilterParam())
            } else {
                null
            }
        }?.let { return it }

        return null
    }

    /**
     * Only a SearchResultCursor yields hits; any other cursor type gives null. The queried IDs are
     * the cursor's own docIds, plus hashIds from the paired sync cursor's chunk data that appear
     * in the cursor's filter list. An empty result becomes null, so the caller appends nothing.
     */
    private fun collectBypassHits(
        output: List<String>,
        resultIds: List<String>,
        cursorList: List<Cursor?>?,
        cursor: Cursor?
    ): ArrayList<Map<String, Any>>? {
        val result: ArrayList<Map<String, Any>> = ArrayList()
        when (cursor) {
            is SearchResultCursor -> {
                val queryDocIds: ArrayList<String> = ArrayList()
                cursor.getDocIds().forEach {
                    queryDocIds.add(it)
                }
                // The paired sync cursor is the first AISearchSyncCursor whose mapped resource
                // equals this cursor's resource.
                val syncCursor = cursorList?.firstOrNull {
                    it is AISearchSyncCursor && AISearchHelper.mapLlmDataTypeToResource(it.getResource()) == cursor.getResource()
                } as? AISearchSyncCursor
                val filterDocIds = cursor.getFilterDocIds()
                if (filterDocIds?.isNotEmpty() == true && syncCursor != null) {
                    syncCursor.getChunkDataDocIds()?.forEach {
                        if (filterDocIds.contains(it.hashId)) {
                            queryDocIds.add(it.hashId)
                        }
                    }
                }
                val filterParam = searchOptions ?: BypassFilterParam()
                cursor.queryLocalData(filterParam, queryDocIds)?.let {
                    result.addAll(it)
                }
            }

            is AISearchSyncCursor -> return null
        }

        return result.takeIf { it.isNotEmpty() }
    }

    /**
     * Docs are grouped under the display name of dataType.
     */
    private fun appendToGroup(
        resources: LinkedHashMap<String, java.util.ArrayList<Map<String, Any?>>>,
        docs: java.util.ArrayList<HashMap<String, Any?>>,
        dataType: String
    ) {
        val resource = AISearchHelper.toDisplayResource(dataType)
        if (!resources.containsKey(resource)) resources[resource] = ArrayList()
        // Under search intent, Picture bypass hits are inserted at the front, ahead of the model
        // hits already in the group. Otherwise they go after them.
        if (dataType == "Picture") {
            if (currentInput?.queryIntent == "search") {
                resources[resource]?.addAll(0, docs)
                return
            }
        }
        resources[resource]?.addAll(docs)
    }

    /**
     * Built in process and read by generateFinalResult, findMatchingDoc and collectBypassHits.
     * Those helpers fall back to a default BypassFilterParam when it is null.
     */
    private var searchOptions: BypassFilterParam? = null

    /**
     * 按高亮查询中的顺序调整资源分组的顺序
     */
    private fun reorderByHighlightQuery(resources: LinkedHashMap<String, java.util.ArrayList<Map<String, Any?>>>): LinkedHashMap<String, java.util.ArrayList<Map<String, Any?>>> {
        // 如果原始 query 存在，保持原顺序不排序
        val rawQuery = requestBundle?.getString("content", null)
        if (!rawQuery.isNullOrEmpty()) {
            return resources
        }

        val parser = SortQueryParser()
        // With no highlightQueryKey in the bundle, the groups keep their insertion order.
        val parsedData = requestBundle?.getString("highlightQueryKey", null)?.let { parser.parse(it) } ?: return resources
        val result = LinkedHashMap<String, java.util.ArrayList<Map<String, Any?>>>()

        // Groups named in positionMap come first, in its order. For example, groups A, B, C with
        // positionMap C, A become C, A, B. Names without a group are ignored.
        for (it in parsedData.positionMap) {
            resources[it.first]?.let { list ->
                result[it.first] = list
            }
        }
        // 添加没有显式匹配的关键词资源
        resources.entries.forEach {
            if (!result.containsKey(it.key)) {
                result[it.key] = it.value
            }
        }
        return result
    }

    /**
     * searchOptions must be set before generateFinalResult runs, because its helpers read it.
     * Cursors are released only after the result is built.
     */
    override fun process(input: PostInputData): PostOutputData {
        val startTime = System.currentTimeMillis()
        requestBundle = input.queryParams
        currentInput = input
        val options = BypassFilterParam()
        options.query = requestBundle?.getString("highlightQueryKey")
        // searchIntent is left at its default when queryIntent is null.
        currentInput?.queryIntent?.let { intent -> options.searchIntent = intent == "search" }
        options.dmpSdkSupportMultiPhoto = requestBundle?.getBoolean("noOcrAccess", false) == true
        options.pictureSearchClassification = requestBundle?.getString("classification", "default") == "picture"
        // Marks whether the model returned any document IDs.
        options.hasLlmResponse = input.docIDs.isNotEmpty()
        this.searchOptions = options


        val finalResult = generateFinalResult(
            input.resources, input.docIDs, input.chunkIDs,
            input.metaDatas, input.probeResult, input.cursorList,
            input.keywords ?: emptyList(), input.queryParams, input.query2Terms ?: HashMap(), input.caller ?: "", input.cloudData
        )
        val result = PostOutputData(input.queryParams, finalResult)
        input.cursorList?.forEach {
            (it as? SearchResultCursor)?.release()
        }
        DmpLog.debug(TAG, "PostProcessStrategy costTime ${System.currentTimeMillis() - startTime} ms, $options")
        return result
    }

    /**
     * A value of 13 digits is kept as-is and a 10-digit value is multiplied by 1000. Any other
     * length, a non-numeric string or an unsupported type gives the current time.
     */
    private fun normalizeTimestamp(ts: Any?): Long {
        val timestamp = when (ts) {
            is Long -> ts
            is Int -> ts.toLong()
            is String -> ts.toLongOrNull()
            else -> null
        } ?: return System.currentTimeMillis()

        return when (timestamp.toString().length) {
            13 -> timestamp
            10 -> timestamp * 1000
            else -> System.currentTimeMillis()
        }
    }

    /**
     * An empty list gives null instead of a DocInfo with no documents.
     */
    private fun buildHits(docList: List<Map<String, Any?>>, docIDList: List<String>): DocInfo? {
        if (docList.isNotEmpty()) {
            return DocInfo(docList as List<Map<String, Any>>, docIDList)
        }
        return null
    }

    companion object {
        private const val TAG: String = "PostProcessStrategy"
    }
}
