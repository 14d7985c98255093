/*
 * Provides the shared helpers for AI search: it tracks the AI plugin version and the aimemory
 * bill-detail capability, turns stored document fields and chunk highlights into result maps or
 * JSON, and assembles LLM request payloads from search cursors with per-resource filtering.
 * Results flow from buildResultMap through getStoreFieldConfigs and buildChunkHighlightMap, which
 * runs ChunkHighlighter and combines its maps with mergeMaps. Query-classification probes become
 * QueryTypeConfig through convertQueryConfig, or through buildDefaultResourceCountConfig as a
 * fallback, and then toQueryTypeConfig. Shared state lives in the atomic pluginVersion and
 * billDetailSupported and in lazily built maps. loadPluginVersion must run before the version
 * checks, which otherwise see -1 and return false.
 */
package com.oplus.oss.common.ai

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.icu.util.TimeZone
import android.os.Build
import android.os.Bundle
import com.oplus.oss.R
import com.oplus.oss.bypasssearch.SearchResultCursor
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.ai.data.QueryClassifyData
import com.oplus.oss.common.utils.BrandUtils
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.MarkdownUtils
import com.oplus.oss.config.CompatConfig
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.config.compat.ResourceCountConfig
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.config.index.StoreFieldConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.aisearch.data.AIMemoryMetaData
import com.oplus.oss.enginecore.searchengine.aisearch.data.CalendarMetaData
import com.oplus.oss.enginecore.searchengine.aisearch.data.LLMRequestData
import com.oplus.oss.enginecore.searchengine.aisearch.data.RequestLLMData
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager
import com.oplus.oss.enginecore.searchengine.aisearch.generator.GalleryMetadataGenerator
import com.oplus.oss.enginecore.searchengine.aisearch.generator.GeneratorFactory
import com.oplus.oss.enginecore.searchengine.aisearch.generator.MetadataGenerateHelper
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import com.oplus.oss.enginecore.searchengine.explainvalue.ChunkHighlighter
import com.oplus.oss.enginecore.searchengine.explainvalue.SettingsCursorUtil
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AISearchHelper {

    private const val TAG = "AISearchHelper"
    private const val QUERY_TYPE_DEFAULT = "default"
    private const val KEY_PROBE_RESULT = "probeResult"
    private const val KEY_BRAND_NAME = "brandName"
    private const val KEY_CALLER = "caller"
    private const val KEY_CALLER_TYPE = "callerType"
    private const val KEY_PARENT_ID = "parentID"
    
    /**
     * Thresholds compared against pluginVersion. The lower one gates isPluginVersionSupported, and
     * with it the new mask parser and the computed default count config. The higher one is
     * required for bill detail.
     */
    private const val PLUGIN_VERSION_ZHI_CHANG = 150005L
    private const val PLUGIN_VERSION_JIN_JIN = 150014L
    
    private const val AIMEMORY_BILL_DETAIL = "supportBillDetail"
    private const val AIMEMORY_PACKAGE = "com.oplus.aimemory"
    /**
     * Holds -1 until loadPluginVersion stores a value, and again after a failed lookup, so every
     * version comparison is false in that state. The atomic lets any thread read the latest stored
     * version.
     */
    private var pluginVersion: AtomicLong = AtomicLong(-1L)
    /**
     * A null value means the meta-data has not been looked up yet. Once
     * hasAiMemoryBillDetailMetaData stores true or false, including a false from a failed lookup,
     * that value is returned from then on, and nothing in this object clears it.
     */
    private var billDetailSupported: AtomicReference<Boolean?> = AtomicReference(null)

    /**
     * True only when the loaded version is at least the lower threshold. Before loadPluginVersion
     * runs, -1 >= 150005 is false.
     */
    @JvmStatic
    fun isPluginVersionSupported() = pluginVersion.get() >= PLUGIN_VERSION_ZHI_CHANG

    /** The newer stream parser registers the caller context with the plugin's data-mask rules. */
    @JvmStatic
    fun isNewMaskParserEnabled() = isPluginVersionSupported()

    /**
     * The && short-circuits, so the package manager is queried only once the version reaches the
     * higher threshold.
     */
    @JvmStatic
    fun isBillDetailSupported() = pluginVersion.get() >= PLUGIN_VERSION_JIN_JIN
        && hasAiMemoryBillDetailMetaData()

    /**
     * Reads an int meta-data entry from the aimemory package, where only the value 1 means
     * supported. A missing meta-data bundle, an absent key (which defaults to 0), a missing
     * package or any other exception all yield false, and the result is cached.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun hasAiMemoryBillDetailMetaData(): Boolean {
        // The cached answer skips the package-manager call on every later check.
        billDetailSupported.get()?.let { return it }

        val supportBillDetail = try {
            val appInfo = ContextUtils.getContext().packageManager.getApplicationInfo(
                AIMEMORY_PACKAGE,
                PackageManager.GET_META_DATA
            )

            // When metaData is null the comparison becomes null == 1, which is false.
            appInfo.metaData?.getInt(AIMEMORY_BILL_DETAIL, 0) == 1
        } catch (e: PackageManager.NameNotFoundException) {
            DmpLog.report(TAG, "aimemory package not found")
            false
        } catch (e: Exception) {
            DmpLog.report(TAG, "fail to get aimemory meta-data: ${e.message}")
            false
        }

        // Failures are cached as well, so a package installed later is not noticed through this
        // method.
        billDetailSupported.set(supportBillDetail)

        DmpLog.debug(TAG, "aimemory supportBillDetail: $supportBillDetail, isDebug: false")
        return supportBillDetail
    }

    /**
     * Asks AiToolkit for the detect info of the unit "full_search_llm" and stores the version of
     * its first unit. A null or empty unit list stores -1 and reports the failure.
     */
    @JvmStatic
    fun loadPluginVersion() {
        val pluginConfigs = com.oplus.aiunit.toolkits.AiToolkit.getDetectInfo(
            ContextUtils.getContext(),
            "full_search_llm"
        ).unitInfos

        // firstOrNull covers both a null list and an empty list, and the run block supplies -1 in
        // either case.
        pluginVersion.set(
            pluginConfigs?.firstOrNull()?.unitVersion ?: run {
                DmpLog.report(TAG, "fail to obtain correct plugin version")
                -1L
            }
        )
        DmpLog.debug(TAG, "aiUnit plugin version $pluginVersion")
    }

    /**
     * Returns at once. A fresh IO scope is created on each call and never cancelled, so the
     * prepare call finishes in the background.
     */
    @JvmStatic
    fun warmUpAI() {
        CoroutineScope(Dispatchers.IO).launch {
            SearchClientHolder.getSearchClient().prepare()
            DmpLog.info(TAG, "warmUpAI")
        }
    }

    /**
     * Fire-and-forget, like warmUpAI: the embedding of the query is requested on an IO coroutine,
     * and the caller does not wait for it or see errors from it.
     */
    @JvmStatic
    fun addEmbeddingCache(query: String) {
        CoroutineScope(Dispatchers.IO).launch {
            SearchClientHolder.getSearchClient().embedding(query)
            DmpLog.info(TAG, "addEmbeddingCache")
        }
    }

    /**
     * Read from ConfigManager on first access, and the same instance is returned afterwards.
     */
    private val compatConfig: CompatConfig by lazy { loadCompatConfig() }

    private fun loadCompatConfig(): CompatConfig {
        return ConfigManager.getInstance().compatConfig
    }

    fun cachedCompatConfig() = compatConfig

    fun toResourceName(key: String) = when (key) {
        "document" -> "file"
        "picture" -> "Picture"
        "gallery" -> "gallery"
        "calendar" -> "calendar"
        "todo" -> ConfigManager.getSupportedTodoResource()
        "note" -> ConfigManager.getNoteResource()
        "setting" -> "settings"
        "thirdappdocument" -> "com.coloros.filemanager#third_app_file"
        "aimemory" -> "com.oplus.aimemory#donate_AIMemory"
        else -> "invalid"
    }

    /**
     * Builds a display map only when the resource has a known id and docID parses as an Int, for
     * example "12" but not "abc"; otherwise it returns null. Missing metaData also returns null.
     * Each configured stored field with a non-null value is copied, then the docID, resource, an
     * optional highlight map and, for third-party files, appName are added.
     */
    fun buildResultMap(
        resource: String,
        docID: String,
        chunkID: String?,
        metaData: FieldStore?,
        highlightKeywords: List<String>? = null,
        keywords: Bundle? = null,
        retrievedTerms: HashMap<String, HashSet<String>>? = null
    ): Map<String, Any>? {

        val resourceId = ConfigManager.getInstance().getResourceId(resource)
        // getResourceId returns -1 for a resource it does not know.
        if (-1 != resourceId && docID.toIntOrNull() != null) {

            if (metaData == null) {
                DmpLog.error(TAG, "resource: [$resource] docID : [$docID] has no metaData")
                return null
            }

            val resultMap = mutableMapOf<String, Any>()
            val configs = getStoreFieldConfigs(resource)

            for (config in configs) {
                val fieldName = config.fieldName
                metaData.getFieldValue(config.field.toShort())?.let { value ->
                    resultMap[fieldName] = value
                }
            }

            // Written after the field loop, so these keys override any stored field with the same
            // name.
            resultMap["docID"] = docID.toInt()
            resultMap["resource"] = resource

            // an absent chunk ID is passed on as -1
            val chunkIDInt = chunkID?.takeIf { it.isNotEmpty() }?.toInt() ?: -1

            // The partly built resultMap is passed in so the calendar and aimemory branches can
            // highlight their stored name or summary. The "highlight" key is added only when the
            // highlighter yields a map.
            buildChunkHighlightMap(
                resource,
                docID.toInt(),
                chunkIDInt,
                highlightKeywords,
                resultMap,
                keywords,
                retrievedTerms
            )?.let { chunkHighlightMap ->
                resultMap["highlight"] = chunkHighlightMap
            }

            // appName comes from the stored "package" field. getAppLabel gives an empty string
            // when that field is missing or the app is not installed.
            if (resource == "com.coloros.filemanager#third_app_file") {
                resultMap["appName"] = getAppLabel(resultMap["package"])
            }

            return resultMap
        } else {
            DmpLog.error(TAG, "resource: [$resource,$resource] docID : [$docID] is invalid")
        }

        return null
    }

    /**
     * Same inputs as buildResultMap except highlightKeywords, which stays null here. The result is
     * serialized with GsonHelper, or null is returned when no map could be built.
     */
    fun getResultJson(
        resource: String, docID: String, chunkID: String?,
        metaData: FieldStore?, keywords: Bundle? = null, retrievedTerms: HashMap<String, HashSet<String>>? = null
    ): String? {
        val resultMap = buildResultMap(
            resource,
            docID,
            chunkID,
            metaData,
            keywords = keywords,
            retrievedTerms = retrievedTerms
        )
        if(resultMap == null) return null
        return GsonHelper.toJson(resultMap)
    }

    /**
     * Returns the bold terms found in the markdown under the "content" key. The result is null
     * when the flag is false, the bundle is null, or the key is missing or empty.
     */
    fun extractContentKeywords(
        keywords: Bundle?,
        resourceRequiresKeywords: Boolean
    ): List<String>? {
        return if (resourceRequiresKeywords) {
            keywords?.getString("content")
                ?.takeIf { it.isNotEmpty() }
                ?.let { MarkdownUtils.extractBoldTerms(it) }
        } else {
            null
        }
    }

    /**
     * Uses only the first chunk-on config of the resource. It returns null when no chunk config
     * exists or its list is empty, and takeIf guards get(0) against the empty case.
     */
    fun getChunkOnFieldConfig(resourceId: Int): ChunkOnFieldConfig? {
        return ConfigManager.getInstance().getChunkconfig(resourceId)?.chunkOnConfigs?.takeIf { it.isNotEmpty() }?.get(0)
    }

    /**
     * Collects keyword groups, fetches the chunk text for chunkID and highlights it, then, for
     * notes, calendar, file and aimemory, highlights one more field and merges the results. It
     * returns null for an empty resource, a null docID or a resource without a chunk config. It
     * also returns null when every highlight pass produces null.
     */
    fun buildChunkHighlightMap(
        resource: String?,
        docID: Int?,
        chunkID: Int?,
        highlightKeywords: List<String>?,
        result: Map<String, Any?>,
        keywords: Bundle?,
        retrievedTerms: HashMap<String, HashSet<String>>?
    ): Map<String, Any>? {

        if(resource.isNullOrEmpty()) {
            DmpLog.debug(TAG, "resource is null or empty")
            return null
        }

        val resourceId = ConfigManager.getInstance().getResourceId(resource)
        if (docID == null) {
            return null
        }

        val query = keywords?.getString("highlightQueryKey")

        // Passing true makes extraction depend only on the bundle contents.
        val contentKeywords = extractContentKeywords(
            keywords, true
        )

        DmpLog.debug(TAG, "chunk highlighter query: ${DmpLog.sanitize(query)}, boldWords: ${DmpLog.sanitize(contentKeywords)}")

        // Groups are added in this order: bold terms, highlight query, caller keywords, then
        // retrieved terms. LinkedHashSet keeps that order and drops equal lists. If the bold terms
        // are [a, b], the query is q and highlightKeywords is [q], the result is [[a, b], [q]],
        // because the duplicate [q] is dropped.
        val allKeywords = LinkedHashSet<List<String>>().apply {
            contentKeywords?.takeIf { it.isNotEmpty() }?.let { add(it.toList()) }
            query?.takeIf { it.isNotEmpty() }?.let { add(listOf(it)) }

            if(!(highlightKeywords).isNullOrEmpty()) {
                add(highlightKeywords.toList())
                DmpLog.debug(TAG, "resource: [$resource], chunk highlighter keywords: ${DmpLog.sanitize(highlightKeywords)}")
            } else {
                DmpLog.debug(TAG, "resource: [$resource] docID : [$docID] has no keywords")
            }

            // Only terms stored under exactly the highlight query string are used; terms for other
            // queries are ignored.
            if(!query.isNullOrEmpty() && retrievedTerms != null && retrievedTerms.containsKey(query)) {
                val terms: Collection<String> = retrievedTerms.getOrDefault(query, emptyList())
                DmpLog.debug(TAG, "chunk highlighter terms: ${DmpLog.sanitize(terms)}")
                add(terms.toList())
            }

            // An empty keyword set is logged but still passed on to the highlighter.
            if(isEmpty()) {
                DmpLog.debug(TAG, "resource: [$resource] docID : [$docID] has no a keyword")
            }
        }.map { it.toList() }

        DmpLog.debug(TAG, "resource: [$resource], chunk highlighter fullKeywords: ${DmpLog.sanitize(allKeywords)}")

        // A null chunkID is not fatal. chunkContent stays null and highlighting still runs.
        if (chunkID == null) {
            DmpLog.debug(TAG, "resource: [$resource] docID : [$docID] has no chunkID")
        }

        // A missing chunk config returns before any pass, so the extra title, name and summary
        // fields are not highlighted either.
        val chunkOnFieldConfig = getChunkOnFieldConfig(resourceId) ?: run {
            DmpLog.debug(TAG, "resource: [$resource] docID : [$docID] has no chunkConfig")
            return null
        }

        val chunkContent = chunkID?.let {
            chunkOnFieldConfig.getGetProcessor().getValue(
                chunkOnFieldConfig,
                resourceId,
                docID,
                it
            )
        }
        // Only logged. The highlighter is still called with null or empty content.
        if (chunkContent.isNullOrEmpty()) {
            DmpLog.debug(TAG, "resource: [$resource] docID : [$docID] has no chunkContent")
        }

        var chunkHighlightMap: MutableMap<String, Any>? = null

        val chunkFieldName = chunkOnFieldConfig.fieldName
        // The window sizes default to 30 when the bundle is null or the key is absent.
        val prefixCount = keywords?.getInt("prefixCount", 30) ?: 30
        val suffixCount = keywords?.getInt("suffixCount", 30) ?: 30
        val chunkHighlighter = ChunkHighlighter(prefixCount, suffixCount)
        chunkHighlightMap = chunkHighlighter.highlight(
            resource,
            chunkFieldName,
            chunkContent,
            allKeywords
        )

        if (chunkHighlightMap == null) {
            DmpLog.debug(TAG, "resource: [$resource] docID : [$docID] has no chunkHighlightMap")
        }

        // Notes and file highlight "title" with empty content, while calendar and aimemory
        // highlight their stored name or summary. Because mergeMaps uses putAll, keys from the
        // later pass replace those of the chunk pass.
        when (resource) {
            "com.oneplus.note#note", "com.coloros.note#note"  -> {
                val additionalHighlightMap = chunkHighlighter.highlight(
                    resource,
                    "title",
                    "",
                    allKeywords
                )
                chunkHighlightMap = mergeMaps(
                    chunkHighlightMap,
                    additionalHighlightMap
                )
            }

            "calendar" -> {
                val additionalHighlightMap = chunkHighlighter.highlight(
                    resource,
                    "name",
                    result["name"] as? String,
                    allKeywords
                )
                chunkHighlightMap = mergeMaps(
                    chunkHighlightMap,
                    additionalHighlightMap
                )
            }

            "file" -> {
                val additionalHighlightMap = chunkHighlighter.highlight(
                    resource,
                    "title",
                    "",
                    allKeywords
                )
                chunkHighlightMap = mergeMaps(
                    chunkHighlightMap,
                    additionalHighlightMap
                )
            }

            "com.oplus.aimemory#donate_AIMemory" -> {
                val additionalHighlightMap = chunkHighlighter.highlight(
                    resource,
                    "summary",
                    result["summary"] as? String,
                    allKeywords
                )
                chunkHighlightMap = mergeMaps(
                    chunkHighlightMap,
                    additionalHighlightMap
                )
                // Aimemory gets a third pass with no field and no content. It is merged last, so
                // its keys win over both earlier passes.
                chunkHighlightMap = mergeMaps(
                    chunkHighlightMap,
                    chunkHighlighter.highlight(resource, null, null, allKeywords)
                )
            }
        }

        return chunkHighlightMap
    }

    fun getStoreFieldConfigs(resource: String): List<StoreFieldConfig> {
        val indexConfig = ConfigManager.getInstance().getIndexConfig(resource)
        val allConfigs = indexConfig.storeFieldConfigs

        val configsToDisplay = mutableListOf<StoreFieldConfig>()

        when (resource) {
            "com.coloros.filemanager#third_app_file" -> {
                val fieldsToAdd = listOf("name", "source_name", "detect_time", "package")
                fieldsToAdd.forEach { fieldName ->
                    indexConfig.getStoreFieldConfig(fieldName)?.let { configsToDisplay.add(it) }
                }
                return configsToDisplay
            }
            "com.oneplus.note#note", "com.coloros.note#note" -> {
                val fieldsToAdd = listOf("text", "title", "local_id", "update_time", "recordId")
                fieldsToAdd.forEach { fieldName ->
                    indexConfig.getStoreFieldConfig(fieldName)?.let { configsToDisplay.add(it) }
                }
                return configsToDisplay
            }
            "com.oneplus.note#todo", "com.coloros.note#todo" -> {
                val fieldsToAdd = listOf("content", "finish_time", "alarm_time", "repeat_rule", "local_id", "update_time", "finish_status_zh_cn")
                fieldsToAdd.forEach { fieldName ->
                    indexConfig.getStoreFieldConfig(fieldName)?.let { configsToDisplay.add(it) }
                }
                return configsToDisplay
            }
            "gallery" -> {
                val fieldsToAdd = listOf("uri", "media_id", "date_modified", "type", "title", "date", "absolutePath", "ocr", "tags", "bucket_name", "location", "size")
                fieldsToAdd.forEach { fieldName ->
                    indexConfig.getStoreFieldConfig(fieldName)?.let { configsToDisplay.add(it) }
                }
                return configsToDisplay
            }
            "com.oplus.aimemory#donate_AIMemory" -> {
                // Null entries in the stored config list are skipped.
                allConfigs.forEach { config ->
                    if (config != null) configsToDisplay.add(config)
                }
                return configsToDisplay
            }
            else -> {
                for (i in allConfigs.indices) {
                    val currentConfig = allConfigs[i]
                    if (currentConfig.isDisplay) {
                        configsToDisplay.add(currentConfig)
                    }
                }
                return configsToDisplay
            }
        }
    }

    fun getLlmDataTypeMap() = llmDataTypeToResource

    /**
     * For each cursor, reads rows into generated LLM data, filters by resource, and closes the
     * cursor. It then builds additional info, optionally masks the query, and returns
     * LLMRequestData. It returns null when nothing was generated and allowEmpty is false. Cursors
     * of any other type are ignored and are not closed here.
     */
    @SuppressLint("Range")
    fun buildLlmRequest(
        requestID: String,
        query: String,
        overrideSystemPrompt: String?,
        callerName: String?,
        cursorList: List<Cursor>,
        versionType: String,
        isDataMask: Boolean,
        isReranked: Boolean = false,
        llmReplyInstruction: String? = null,
        llmResponseFormat: Map<String, String>? = null,
        callerType: String? = null,
        allowEmpty: Boolean = false,
        parentID: String? = null,
        isSkipDataMask: Boolean = false
    ): Any? {
        // A set, so equal items generated from different cursors or rows are kept once.
        val resultSet = mutableSetOf<Any>()
        val timeZone = TimeZone.getDefault().id
        for (cursor in cursorList) {
            when {
                cursor is AISearchSyncCursor -> {
                    val syncCursor = cursor as? AISearchSyncCursor
                    syncCursor?.let { sc ->
                        val generatedDataList = mutableListOf<Any>()
                        val galleryMediaIds = mutableListOf<String>()
                        // The sync cursor is cached under requestID before any row is read from
                        // it.
                        MetadataGenerateHelper.instance.cacheSyncCursor(requestID, sc)
                        // The row budget is the sum of the four counts. For example 3 simplified,
                        // 2 ground-truth, 5 limit and 0 time-sort rows allow at most 10 rows.
                        val chunkCount = sc.let { syncC ->
                            syncC.getSimplifiedCount() + syncC.getGroundTruthCount() +
                            syncC.getLimitCount() + syncC.getTimeSortRecallCount()
                        }

                        var index = 0
                        var currentResource: String? = null
                        while (sc.moveToNext() && index < chunkCount) {
                            currentResource = sc.getString(sc.getColumnIndex("resource"))
                            // The generator is chosen per row from that row's "resource" column,
                            // so a cursor that mixes resources uses a matching generator for each
                            // row.
                            val generator = GeneratorFactory.createGenerator(currentResource!!, requestID, isDataMask)
                            // A row whose generator throws is logged and skipped, but it still
                            // counts against the row budget.
                            try {
                                generator.generateData(currentResource, cursor, isReranked)?.let {
                                    generatedDataList.add(it)
                                    currentResource?.let { res ->
                                        if (res == "gallery") {
                                            // The media id is taken right after the item is
                                            // generated at the same cursor position, which keeps
                                            // galleryMediaIds parallel to generatedDataList.
                                            galleryMediaIds.add(GalleryMetadataGenerator.getMediaId(cursor))
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                DmpLog.error(TAG, "generate error msg : ${e.message}")
                            }
                            index++
                        }

                        // The filter is chosen from currentResource, which holds the resource of
                        // the last row read. The gallery check runs only when every generated item
                        // has a media id, and it keeps an item only if its id is among those
                        // queryMediaIdsByIds returns. When the list sizes differ, the final else
                        // adds everything.
                        if (currentResource == "gallery" &&
                            generatedDataList.size == galleryMediaIds.size) {
                            DmpLog.debug(TAG, "start check mediaId")
                            val existMediaIds = GalleryMetadataGenerator.queryMediaIdsByIds(ContextUtils.getContext(), galleryMediaIds)
                            generatedDataList.forEachIndexed { i, item ->
                                if (galleryMediaIds[i] in existMediaIds) {
                                    resultSet.add(item)
                                }
                            }
                            DmpLog.debug(TAG, "end check mediaId")
                        } else if (currentResource == "calendar"
                            && !isReranked
                        ) {
                            // Items that are not RequestLLMData are dropped. Equal metadata and
                            // text pairs are kept once. An item with empty text is removed when
                            // its calendar start time fails to parse or falls exactly on epoch 0
                            // in the system zone; in a UTC+8 zone that is "1970-01-01 08:00:00".
                            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                            val distinctData = generatedDataList.mapNotNull {
                                it as? RequestLLMData
                            }.distinctBy { it.metadata to it.textContent }
                                .filterNot { data ->
                                    data.textContent == "" && data.metadata is CalendarMetaData &&
                                        try {
                                            LocalDateTime.parse(
                                                data.metadata.startTime,
                                                formatter
                                            )
                                                .atZone(ZoneId.systemDefault())
                                                .toInstant()
                                                .toEpochMilli() == 0L
                                        } catch (e: DateTimeParseException) {
                                            true
                                        }
                                }

                            resultSet.addAll(distinctData)
                        } else if (currentResource == "com.oplus.aimemory#donate_AIMemory"
                            && !isReranked){

                            // Keeps only RequestLLMData. It removes aimemory entries whose title
                            // equals the fixed string compared below, and entries whose title and
                            // summary are both null or empty.
                            val filteredList = generatedDataList
                                .filterIsInstance<RequestLLMData>()
                                .filterNot { data ->
                                    val metadata = data.metadata as? AIMemoryMetaData
                                    metadata?.let {
                                        val isTitleNullOrEmpty = it.title.isNullOrEmpty()
                                        val isSummaryNullOrEmpty = it.summary.isNullOrEmpty()
                                        val hasGuideTitle = it.title == "\u6b22\u8fce\u4f7f\u7528\u5c0f\u5e03\u8bb0\u5fc6"

                                        if(hasGuideTitle) { // the guide entry is excluded
                                            true
                                        } else {
                                            isTitleNullOrEmpty && isSummaryNullOrEmpty
                                        }
                                    } == true // if metadata is not AIMemoryMetaData,
                                              // it won't be filtered as metadata is null.
                            }
                            resultSet.addAll(filteredList)
                        } else {
                            resultSet.addAll(generatedDataList)
                        }
                        DmpLog.debug(TAG, "DataSelector $currentResource limit ${sc.getLimitCount()} simplified ${sc.getSimplifiedCount()} groundtruth ${sc.getGroundTruthCount()}")
                        // The sync cursor is closed here after its rows are read, even when
                        // nothing was generated.
                        sc.close()
                    }
                }
                // One default generator serves every row, using the resource reported by the
                // cursor. Rows are capped by getLimitCount. The finally block closes the cursor
                // even when a generator throws, and the exception still leaves the method.
                cursor is SearchResultCursor -> {
                    val src = cursor
                    val searchResource = src.getResource()
                    val generator = GeneratorFactory.createDefaultGenerator(requestID, isDataMask)
                    var index = 0
                    try {
                        while (src.moveToNext() && index < src.getLimitCount()) {
                            generator.generateData(searchResource, cursor, isReranked)?.let {
                                resultSet.add(it)
                            }
                            index++
                        }
                    } finally {
                        src.close()
                    }
                }
            }
        }
        val userToken = ""
        // The probe flag and brand are always sent. The caller is sent only when present, and the
        // caller type and parent ID fall back to userToken.
        val llmAdditionalInfo = mutableMapOf<String, Any>().apply {
            put(KEY_PROBE_RESULT, true)
            put(KEY_BRAND_NAME, BrandUtils.getBrand())
            callerName?.let { put(KEY_CALLER, it) }
            put(KEY_CALLER_TYPE, callerType ?: userToken)
            put(KEY_PARENT_ID, parentID ?: userToken)
        }

        // Checked only after every cursor has been read and closed. An empty result set yields
        // null unless allowEmpty is true.
        if(resultSet.size <= 0 && !allowEmpty) {
            return null
        }
        // The query is masked only when masking is requested and not skipped. The unmasked query
        // is logged beside the masked one through infoMaybeMasked.
        val maskQuery = if(isDataMask && !isSkipDataMask) {
            DataMaskManager.getInstance().doDataMask(requestID, query)
        } else {
            query
        }

        DmpLog.infoMaybeMasked(TAG, "llm request id :[$requestID] query:[$query] " +
                                 "maskedQuery:[$maskQuery]", false)

        // requestID fills the first two constructor slots. The timestamp is the current time in
        // milliseconds as a decimal string.
        return LLMRequestData(
            requestID,
            requestID,
            timeZone,
            getDeviceModel(),
            maskQuery,
            resultSet,
            llmAdditionalInfo,
            userToken,
            System.currentTimeMillis().toString(),
            llmResponseFormat,
            overrideSystemPrompt,
            llmReplyInstruction
        )
    }

    fun getDeviceModel() = Build.MODEL

    /**
     * Returns the installed app's label for the given package name, or an empty string when the
     * name is null or the package is not found.
     */
    fun getAppLabel(packageName: Any?): String {
        return if (packageName == null) ""
        else {
            val packageManager = ContextUtils.getContext().packageManager
            try {
                val appInfo = packageManager.getApplicationInfo(packageName as String, 0)
                packageManager.getApplicationLabel(appInfo).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
        }
    }

    /**
     * Returns null unless all five required probe fields are present, both topK values are
     * positive and neither count map holds a negative value. For example a recallTopK of 0 gives
     * null. Keys pass through toResourceName, so two keys naming the same resource keep only the
     * later value. A missing or empty contextAwareIntent becomes "other".
     */
    fun convertQueryConfig(probeResult: QueryClassifyData): ResourceCountConfig? {
        if (probeResult.classification == null
            || probeResult.recallTopK == null
            || probeResult.passthroughTopK == null
            || probeResult.recallRes2CountMap == null
            || probeResult.passthroughRes2CountMap == null
        ) {
            DmpLog.report(TAG, "convertQueryConfig failed, illegal arguments")
            return null
        }
        if (probeResult.recallTopK!! <= 0
            || probeResult.passthroughTopK!! <= 0
            || probeResult.recallRes2CountMap!!.values.any { it < 0 }
            || probeResult.passthroughRes2CountMap!!.values.any { it < 0 })
        {
            DmpLog.report(TAG, "convertQueryConfig failed, illegal arguments")
            return null
        }

        val contextAwareIntent = probeResult.contextAwareIntent?.takeIf {
                it.isNotEmpty()
            } ?: "other"

        return ResourceCountConfig(
            probeResult.classification!!,
            probeResult.recallTopK!!,
            probeResult.passthroughTopK!!,
            probeResult.recallRes2CountMap!!.mapKeys {
                toResourceName(it.key)
            },
            probeResult.passthroughRes2CountMap!!.mapKeys {
                toResourceName(it.key)
            },
            contextAwareIntent
        )
    }

    /**
     * Falls back to the default count config when the probe is null or fails validation in
     * convertQueryConfig.
     */
    fun getQueryTypeConfig(probeResult: QueryClassifyData?): QueryTypeConfig {
        return probeResult?.let {
            convertQueryConfig(probeResult)?.toQueryTypeConfig()
        } ?: let {
            buildDefaultResourceCountConfig().toQueryTypeConfig()
        }
    }

    /**
     * With a supported plugin, per-resource recall counts are the ratio times the topK, truncated;
     * for example a ratio of 0.25 with a topK of 20 gives 5. Passthrough limits come from the
     * passthrough rule. Otherwise the compat config supplies the counts.
     */
    fun buildDefaultResourceCountConfig(): ResourceCountConfig {
        return if (isPluginVersionSupported()) {
            val recallTopK = OSSConfig.getInstance().aiSearchFinalResultTOPK
            val passThrough =
                ConfigManager.getInstance().ruleConfig.getPassthroughRule().maxChunkUpload
            val recallRes2CountMap = RUSManager.getInstance().rusConfig.aiSearchConfig.allResourceConfig.mapValues {
                (it.value.aiSearchFinalResultResourceRatio * recallTopK).toInt()
            }

            val passThroughRes2CountMap =
                ConfigManager.getInstance().ruleConfig.getPassthroughRule().resourceChunkCnt.toMutableMap()

            ResourceCountConfig(
                QUERY_TYPE_DEFAULT,
                recallTopK,
                passThrough,
                recallRes2CountMap,
                passThroughRes2CountMap,
                "other"
            )

        } else {
            cachedCompatConfig().getResourceCountConfig()
        }
    }

    /**
     * Overrides the recall topK and sets passthrough to 30% of it, truncated: 10 gives 3 and 3
     * gives 0. coerceAtLeast turns a negative product into 0.
     */
    fun toQueryTypeConfigWithTopK(recallTopK: Int): QueryTypeConfig {
        return buildDefaultResourceCountConfig().apply {
            this.recallTopK = recallTopK
            this.passthroughTopK = (recallTopK * 0.3).toInt().coerceAtLeast(0)
        }.toQueryTypeConfig()
    }

    /**
     * Copies both maps into new mutable maps, drops zero counts and removes the "invalid" key
     * produced by toResourceName for unknown classifier keys. Changing the result therefore leaves
     * the source config untouched.
     */
    fun ResourceCountConfig.toQueryTypeConfig(): QueryTypeConfig {
        return QueryTypeConfig(
            queryType = classification,
            recallTopK = recallTopK,
            passthroughTopK = passthroughTopK,
            recallRes2CountMap = recallRes2CountMap.filterValues { it != 0 }
                .mapValues { it.value }.toMutableMap().also {
                    it.remove("invalid")
                },
            passthroughRes2CountMap = passthroughRes2CountMap.filterValues { it != 0 }
                .mapValues { it.value }.toMutableMap().also {
                    it.remove("invalid")
                },
            contextAwareIntent = contextAwareIntent
        )
    }

    /**
     * Mutates and returns map1 whenever both maps are present, and entries from map2 replace equal
     * keys. If either map is null, the other is returned unchanged; if both are null, the result
     * is null.
     */
    fun mergeMaps(
        map1: MutableMap<String, Any>?,
        map2: MutableMap<String, Any>?
    ): MutableMap<String, Any>? {
        if(map1 == null) {
            return map2
        }

        if(map2 == null) {
            return map1
        }

        map1.putAll(map2)

        return map1
    }

    /**
     * Per-query recall and passthrough limits, overall and per resource.
     */
    data class QueryTypeConfig(
        val queryType: String,
        val recallTopK: Int,
        val passthroughTopK: Int,
        val recallRes2CountMap: MutableMap<String, Int>,
        val passthroughRes2CountMap: MutableMap<String, Int>,
        val contextAwareIntent: String
    ) {
        /**
         * Entries are sorted by key so the log output is stable whatever the map order.
         * contextAwareIntent is not printed.
         */
        override fun toString(): String {
            val recallMapStr =
                recallRes2CountMap.entries.sortedWith(
                    compareBy { it.key }
                ).joinToString { "${it.key}: ${it.value}" }
            val passthroughMapStr =
                passthroughRes2CountMap.entries.sortedWith(
                    compareBy { it.key }
                ).joinToString { "${it.key}: ${it.value}" }

            return "QueryTypeConfig {type=$queryType, recallTopK=$recallTopK, " +
                "passthroughTopK=$passthroughTopK, " +
                "recallMap=[$recallMapStr], " +
                "passthroughMap=[$passthroughMapStr]}"
        }
    }

    /**
     * Built once from the RUS resource config on first use, inverting resource to llmDataType. If
     * two resources share a data type, the later entry wins.
     */
    private val llmDataTypeToResource by lazy {
        buildLlmDataTypeMap()
    }

    private fun buildLlmDataTypeMap(): MutableMap<String, String> {
        return RUSManager.getInstance().rusConfig.aiSearchConfig.aiSearchResource.entries.associate {
            it.value.llmDataType to it.key
        }.toMutableMap()
    }

    /**
     * An unknown data type is returned unchanged, and null stays null.
     */
    fun mapLlmDataTypeToResource(llmDataType: String?): String? {
        return getLlmDataTypeMap()[llmDataType] ?: llmDataType
    }

    private val scopeToResource by lazy {
        buildScopeResourceMap()
    }

    fun getScopeResourceMap() = scopeToResource

    private fun buildScopeResourceMap(): MutableMap<String, String> {
        val noteResource = ConfigManager.getNoteResource()
        val todoResource = ConfigManager.getNoteTodoResource()

        return mutableMapOf(
            QueryScope.THIRD_FILE.toString() to "com.coloros.filemanager#third_app_file",
            QueryScope.SETTINGS.toString() to "settings",
            QueryScope.DOCUMENT.toString() to "file",
            QueryScope.NOTE.toString() to noteResource,
            QueryScope.TODO.toString() to todoResource,
            QueryScope.CALENDAR_TODO.toString() to "calendarTodo",
            QueryScope.CALENDAR.toString() to "calendar",
            QueryScope.PICTURE.toString() to "Picture"
        )
    }

    /**
     * Returns the generic result text when the probe is empty, when several comma-separated scopes
     * fall into different categories, or when the results already contain the preferred resource.
     * Otherwise it returns the localized "no preferred result" message naming the preferred type.
     */
    fun buildPreferHint(probe: String, resultDataType: List<String>): String {
        if (probe.isEmpty()) {
            return getSearchResultText()
        }

        val providers = probe.split(",")
        if (providers.size > 1) {
            // all preferred scopes must belong to the same category
            var totalPrefers = 0
            for (provider in providers) {
                val curPrefer = provider.trim()
                var prefers = when (curPrefer) {
                    QueryScope.THIRD_FILE.toString() -> {
                        1
                    }

                    QueryScope.DOCUMENT.toString() -> {
                        2
                    }

                    QueryScope.SETTINGS.toString() -> {
                        4
                    }

                    QueryScope.NOTE.toString(),
                    QueryScope.TODO.toString() -> {
                        8
                    }

                    QueryScope.CALENDAR.toString() -> {
                        16
                    }

                    QueryScope.PICTURE.toString() -> {
                        32
                    }

                    else -> {
                        0
                    }
                }

                if (totalPrefers != 0) {
                    prefers = prefers or totalPrefers
                    if (prefers != totalPrefers) {
                        return getSearchResultText()
                    }
                }
                totalPrefers = prefers
            }
        }

        // Only the first listed scope decides the hint once the category check passes.
        val provider = providers[0].trim()
        val noteResource = ConfigManager.getNoteResource()
        val todoResource = ConfigManager.getNoteTodoResource()
        val resource = getScopeResourceMap()[provider]
        val resourceTo = when (resource) {
            noteResource -> todoResource
            todoResource -> noteResource
            else -> resource
        }
        if (resultDataType.contains(resource) || resultDataType.contains(resourceTo)) {
            return getSearchResultText()
        }

        val preferTypeString = when (resource) {
            "gallery", "Picture" -> {
                ContextUtils.getContext().getString(R.string.ai_photo_name)
            }
            "calendar", "calendarTodo" -> {
                ContextUtils.getContext().getString(R.string.ai_calendar_name)
            }
            noteResource -> {
                ContextUtils.getContext().getString(R.string.ai_note_name)
            }
            todoResource -> {
                ContextUtils.getContext().getString(R.string.ai_note_name)
            }
            "settings" -> {
                ContextUtils.getContext().getString(R.string.ai_settings_name)
            }
            "file" -> {
                ContextUtils.getContext().getString(R.string.ai_document_name)
            }
            "com.coloros.filemanager#third_app_file" -> {
                ContextUtils.getContext().getString(R.string.ai_document_name)
            }
            else -> getSearchResultText()
        }
        // The hint is wrapped in the template only when a specific type name was found, which is
        // detected by comparing against the generic text.
        return if (preferTypeString != getSearchResultText()) {
            ContextUtils.getContext().getString(R.string.ai_search_no_prefer_result, preferTypeString)
        } else {
            getSearchResultText()
        }
    }

    fun getSearchResultText(): String = ContextUtils.getContext().getString(R.string.ai_search_result)

    /**
     * Shows gallery results under the "Picture" resource name, and every other resource unchanged.
     */
    fun toDisplayResource(resource: String): String {
        return if (resource == "gallery")
            "Picture"
        else
            resource
    }

    /**
     * Returns null unless the resource is "settings" and metaData is present. It reads the stored
     * "payloadSettings" bytes and passes them to SettingsCursorUtil; a value that is not a
     * ByteArray is passed on as null.
     */
    fun buildSettingsIntent(resource: String?, metaData: FieldStore?): Intent? {
        return if(resource != "settings" || metaData == null) {
            null
        } else {
            val config = ConfigManager.getInstance().getIndexConfig(resource)
            val fieldId = config.getStoreFieldId("payloadSettings").toShort()
            val payloadByteArray = metaData.getFieldValue(fieldId) as? ByteArray
            SettingsCursorUtil.assembleIntent(payloadByteArray)
        }
    }
}
