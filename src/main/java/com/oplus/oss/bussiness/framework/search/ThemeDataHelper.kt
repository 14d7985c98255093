/*
 * Serves theme queries for the gallery resource as cursors and can start a theme extraction job.
 * query reads the resource name and query kind from the URI path and fragment, resolves a resource
 * id and hands themeData requests to queryThemeData. queryThemeData parses the selection arguments
 * into ThemeSelectionParams, gathers document ids from the theme table, loads their metadata rows,
 * applies an optional date filter and passes the result to buildThemeRowCursor. That method joins
 * each row with its theme record, runs sortAndFilterThemeRows for ordering, createTime filtering
 * and paging, and returns an 18-column MatrixCursor. When the method argument is themeExtract, no
 * cursor is built; triggerThemeExtractWork enqueues the configured work unless isWorkRunning
 * reports that a job is running or queued, or that its status is unknown.
 */
package com.oplus.oss.bussiness.framework.search

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.oplus.oss.bussiness.framework.workmanager.AbstractWorkManager
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.CursorDateFilter
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter
import com.oplus.oss.enginecore.storageengine.adapter.ThemeTableAdapter

/**
 * 主题数据查询助手类
 * 负责处理与主题（类型）相关的查询操作，包括：
 * 1. 根据主题类型查询对应的图片数据
 * 2. 构建gallery主题的特殊游标结构
 * 3. 处理ai_import_types字段的多值查询（逗号分隔）
 */
object ThemeDataHelper {
    private const val TAG = "SearchThemeDataHelper"
    /**
     * Set on every call to query. queryThemeData and buildThemeRowCursor each get their own
     * adapter for the given resId instead. Each later query replaces it.
     */
    private lateinit var themeTableAdapter: ThemeTableAdapter

    /**
     * gallery主题游标列名（共18列）
     */
    private val columnNames = arrayOf(
        "uri",
        "resource",
        "media_id",
        "date",
        "datTaken",
        "ocr",
        "caption_content0",
        "filename",
        "location",
        "path",
        "bucketName",
        "size",
        "tag",
        "theme",
        "aiImportTypes",
        "hash",
        "createTime",
        "extras"
    )

    /**
     * 构建gallery主题的特殊游标
     * 流程：
     * 1. 遍历baseCursor，提取每一行的完整元数据
     * 2. 查询ThemeTableAdapter获取该docId对应的主题信息
     * 3. 组装成GalleryThemeRowData并构建新的MatrixCursor
     * @param baseCursor 原始游标（包含基础图片信息）
     * @param resId 资源ID
     * @param sortOrder 排序字段
     * @param filterCreateTime 创建时间过滤条件
     * @param limitRange 分页范围参数
     * @return 构建好的游标（包含主题信息）
     */
    @JvmStatic
    fun buildThemeRowCursor(
        baseCursor: Cursor, resId: Int, sortOrder: String?, filterCreateTime: Long?, limitRange: List<Int>?
    ): Cursor {
        // 构建GalleryThemeRowData列表
        val rowDataList = mutableListOf<GalleryThemeRowData>()
        // use closes baseCursor once all rows are read, even if reading throws, so the caller must
        // not read that cursor again after this call.
        baseCursor.use { cursor ->
            if (cursor.moveToFirst()) {
                // Nothing is added when the base cursor is empty, so an empty base yields a cursor
                // that has only the column names.
                do {
                    // 提取数据库所有可能字段
                    val docIdIndex = cursor.getColumnIndex("docID");
                    // Source columns carry a Com suffix. getColumnIndex returns -1 for a missing
                    // column, and each value below then falls back to an empty string or 0.
                    val absolutePathIndex = cursor.getColumnIndex("absolutePathCom");
                    val bucketNameIndex = cursor.getColumnIndex("bucket_nameCom");
                    val captionContentIndex = cursor.getColumnIndex("caption_content0Com");
                    val dateModifiedIndex = cursor.getColumnIndex("date_modifiedCom");
                    val locationIndex = cursor.getColumnIndex("locationCom");
                    val mediaIdIndex = cursor.getColumnIndex("media_idCom");
                    val ocrIndex = cursor.getColumnIndex("ocrCom");
                    val sizeIndex = cursor.getColumnIndex("sizeCom");
                    val tagsIndex = cursor.getColumnIndex("tagsCom");
                    val titleIndex = cursor.getColumnIndex("titleCom");
                    val uriIndex = cursor.getColumnIndex("uriCom");

                    // A missing docID column gives docId 0, and that id is still looked up in the
                    // theme table below.
                    val docId = if (docIdIndex != -1) cursor.getLong(docIdIndex) else 0L
                    val uri = if (uriIndex != -1) cursor.getString(uriIndex) else ""
                    val mediaId = if (mediaIdIndex != -1) cursor.getString(mediaIdIndex) else ""
                    val dateModified = if (dateModifiedIndex != -1) cursor.getLong(dateModifiedIndex) else 0L
                    // datTaken is the formatted form of the same modification time stored in date,
                    // not a separate capture time.
                    val datetaken = TimeUtils.formatTimestamp(dateModified)
                    val ocr = if (ocrIndex != -1) cursor.getString(ocrIndex) else ""
                    val caption = if (captionContentIndex != -1) cursor.getString(captionContentIndex) else ""
                    // title is written to the filename column and absolutePath to the path column
                    // of the result.
                    val title = if (titleIndex != -1) cursor.getString(titleIndex) else ""
                    val location = if (locationIndex != -1) cursor.getString(locationIndex) else ""
                    val absolutePath = if (absolutePathIndex != -1) cursor.getString(absolutePathIndex) else ""
                    val bucketName = if (bucketNameIndex != -1) cursor.getString(bucketNameIndex) else ""
                    val size = if (sizeIndex != -1) cursor.getLong(sizeIndex) else 0L
                    val tags = if (tagsIndex != -1) cursor.getString(tagsIndex) else ""

                    // 根据docId查询ThemeTableAdapter获取TypeIds
                    val mThemeTableAdapter = ThemeTableAdapter.getInstanceWithId(resId)
                    // docId is narrowed to Int for the lookup. A null record means the document
                    // has no theme entry, and then aiImportTypes, hash and createTime stay null.
                    val queryThemeRecord = mThemeTableAdapter.getThemeRecordByDocId(docId.toInt())
                    // Reads the per-resId adapter above.
                    // Type names are joined with "|", e.g. ["a","b"] becomes "a|b".
                    val themeNames = mThemeTableAdapter.mapTypeIdsToNames(queryThemeRecord?.typeIds).joinToString("|")
                    // Raw type ids use the same separator as the names, e.g. typeIds [3,7] become
                    // "3|7". The value is null when no record exists.
                    val aiImportTypes: String? = queryThemeRecord?.typeIds?.joinToString("|")
                    val hash: String? = queryThemeRecord?.hash;
                    // This createTime drives both the filterCreateTime test and the createtime
                    // sort in the later steps.
                    val createTime: Long? = queryThemeRecord?.createTime;
                    val extras = ""
                    // resource is always "Picture" and extras always empty. docId is kept on the
                    // row but is not one of the output columns.
                    rowDataList.add(
                        GalleryThemeRowData(
                            uri, "Picture", mediaId, dateModified, datetaken, ocr, caption,
                            title, location, absolutePath, bucketName, size, tags, themeNames, aiImportTypes,
                            hash, createTime, extras, docId
                        )
                    )
                } while (cursor.moveToNext())
            }
        }
        // 排序和过滤
        val finalRowData = sortAndFilterThemeRows(rowDataList, sortOrder, filterCreateTime, limitRange)

        // 最终构建符合Gallery主题要求的游标
        val finalCursor = MatrixCursor(columnNames)
        // Row values must stay in the same order as columnNames, because MatrixCursor maps them by
        // position. Adding a column means changing both lists.
        for (rowData in finalRowData) {
            finalCursor.addRow(
                arrayOf<Any?>(
                    rowData.uri,
                    rowData.resource,
                    rowData.mediaId,
                    rowData.date,
                    rowData.datTaken,
                    rowData.ocr,
                    rowData.caption,
                    rowData.fileName,
                    rowData.location,
                    rowData.path,
                    rowData.bucketName,
                    rowData.size,
                    rowData.tag,
                    rowData.theme,
                    rowData.aiImportTypes,
                    rowData.hash,
                    rowData.createTime,
                    rowData.extras
                )
            )
        }
        // The returned MatrixCursor holds the paged rows in memory and does not depend on the
        // closed base cursor.
        return finalCursor
    }

    /**
     * 检查指定resource是否有work正在运行或排队
     * @param resource 资源名称
     * @return true 如果任务正在运行或排队（检查失败时也返回true），false 如果任务不存在或已完成
     */
    @JvmStatic
    fun isWorkRunning(resource: String): Boolean {
        return try {
            // Work is looked up under the unique work name equal to the resource string. get()
            // blocks the calling thread until WorkManager returns the list.
            val workManager = WorkManager.getInstance(ContextUtils.getContext())

            // 查询该resource下的所有work
            val workInfoList = workManager.getWorkInfosForUniqueWork(resource).get()
            if (workInfoList.isNullOrEmpty()) {
                DmpLog.debug(TAG, "isWorkRunning: no work found for $resource")
                return false
            }

            // 检查是否有RUNNING或ENQUEUED状态的work
            val runningOrEnqueued = workInfoList.filter { workInfo ->
                workInfo.state == WorkInfo.State.RUNNING ||
                        workInfo.state == WorkInfo.State.ENQUEUED
            }

            // States such as BLOCKED, SUCCEEDED, FAILED or CANCELLED do not count as running, so a
            // finished or failed job can be started again.
            if (runningOrEnqueued.isEmpty()) {
                DmpLog.debug(TAG, "isWorkRunning: no running or enqueued work, total works=${workInfoList.size}")
                return false
            }
            true
        } catch (e: Exception) {
            DmpLog.error(TAG, "isWorkRunning: failed to check work status: ${e.message}")
            // Returning true on failure means triggerThemeExtractWork adds no work when the status
            // cannot be read.
            true
        }
    }

    /**
     * 主题查询参数的解析结果
     */
    data class ThemeSelectionParams(
        val limit: List<Int>? = null,
        val timeRange: String? = null,
        val timestampRange: List<Long>? = null,
        val aiImportTypes: List<Int>? = null,
        val method: String? = null,
        val filterCreateTime: Long? = null
    )

    /**
     * Gallery主题游标列数据，用于排序、过滤及构建最终游标
     *
     * @property uri 图片URI
     * @property resource 资源类型
     * @property mediaId 媒体ID（用于排序字段）
     * @property date 修改日期（用于排序字段）
     * @property datTaken 由修改日期格式化得到的日期
     * @property ocr OCR识别文本
     * @property caption 描述文本
     * @property fileName 文件名
     * @property location 地理位置信息
     * @property path 文件路径
     * @property bucketName 所属文件夹名称
     * @property size 文件大小
     * @property tag 标签
     * @property theme 主题名称（多值时通过"|"分割）
     * @property aiImportTypes AI导入类型（多值时通过"|"分割）
     * @property hash 哈希值
     * @property createTime 创建时间（用于创建时间过滤）
     * @property extras 扩展字段
     * @property docId 文档ID
     */
    data class GalleryThemeRowData(
        val uri: String?,
        val resource: String?,
        val mediaId: String?,
        val date: Long?,
        val datTaken: String?,
        val ocr: String?,
        val caption: String?,
        val fileName: String?,
        val location: String?,
        val path: String?,
        val bucketName: String?,
        val size: Long?,
        val tag: String?,
        val theme: String?,
        val aiImportTypes: String?,
        val hash: String?,
        val createTime: Long?,
        val extras: String?,
        val docId: Long?
    )

    /**
     * 解析主题查询参数
     * @param selection 查询条件表达式（可能包含key=? 格式的参数）
     * @param selectionArgs 查询条件参数数组
     * @return ThemeSelectionParams 包含解析后的limit,timeRange,timestampRange,aiImportTypes,method,filterCreateTime参数
     */
    @JvmStatic
    fun parseThemeSelection(selection: String?, selectionArgs: Array<String>?): ThemeSelectionParams {
        /**
         * Without both a selection and its args, every field stays null. queryThemeData treats
         * that as no time filter, all types and no paging.
         */
        if (selection == null || selectionArgs == null) {
            return ThemeSelectionParams()
        }

        /**
         * Maps each key to the args position of its placeholder, e.g. "method = ? AND limit = ?"
         * gives {method=0, limit=1}.
         */
        val paramMap = buildParamIndexMap(selection)

        DmpLog.debug(TAG, "parseThemeSelection: paramMap=$paramMap, selectionArgs=${selectionArgs.contentToString()}")

        // 按 key 取对应 args[index] 值，无对应 key 则保留默认值
        var timeRange: String? = null
        var timestampRange: List<Long>? = null
        var aiImportTypes: List<Int>? = null
        var method: String? = null
        var filterCreateTime: Long? = null
        var limit: List<Int>? = null

        /**
         * Keys are already lowercased, so matching is case-insensitive: "filterCreateTime = ?"
         * reaches the filtercreatetime branch.
         */
        for ((key, index) in paramMap) {
            // A placeholder with no matching argument is skipped, and its field keeps the default
            // null.
            if (index >= selectionArgs.size) continue
            val value = selectionArgs[index]
            when (key) {
                "method" -> {
                    DmpLog.debug(TAG, "parseThemeSelection: method value: $value")
                    method = value
                }

                "filtercreatetime" -> {
                    // Each parse helper returns null for a bad value, so an invalid argument has
                    // the same effect as an absent one.
                    filterCreateTime = parseFilterCreateTime(value)
                }

                "timestamprange" -> {
                    timestampRange = parseTimestampRange(value)
                }

                "aiimporttypes" -> {
                    aiImportTypes = parseAiImportTypes(value)
                }

                "timerange" -> {
                    // timeRange is kept as raw text and is only interpreted later by
                    // CursorDateFilter.parseDateFilterType.
                    timeRange = value
                }

                "limit" -> {
                    limit = parseLimit(value)
                }

                else -> {
                    DmpLog.debug(TAG, "parseThemeSelection: unknown parameter: $key, ignoring")
                }
            }
        }

        return ThemeSelectionParams(
            limit = limit,
            timeRange = timeRange,
            timestampRange = timestampRange,
            aiImportTypes = aiImportTypes,
            method = method,
            filterCreateTime = filterCreateTime
        )
    }

    /**
     * 构建 selection 中 "key = ?" 与 selectionArgs 的索引映射。
     * 正则匹配 \w+ 列名 = ? 格式，按出现顺序依次对应 args[0], args[1] ...
     * @return Map<小写key, args中的索引>
     */
    fun buildParamIndexMap(selection: String): MutableMap<String, Int> {
        val paramMap = mutableMapOf<String, Int>()
        // Only placeholders written as word = ? are matched, and index counts only those matches.
        // A position is therefore right only when every ? in the selection follows this pattern.
        val regex = Regex("""(\w+)\s*=\s*\?""", RegexOption.IGNORE_CASE)
        var index = 0
        for (match in regex.findAll(selection)) {
            // A key that appears twice keeps the later index, e.g. "limit=? AND limit=?" maps
            // limit to 1.
            paramMap[match.groupValues[1].lowercase()] = index
            index++
        }
        return paramMap
    }

    /**
     * 解析 AI 导入类型参数，支持英文逗号分隔的多个整数。
     * 如 "1,2" -> [1,2]；解析出空列表时返回 null。
     */
    fun parseAiImportTypes(value: String): List<Int>? {
        // Pieces that are not integers are dropped, e.g. "1, x,3" gives [1,3]. The value counts as
        // invalid only when no piece parses.
        val types = value.split(",").mapNotNull { it.trim().toIntOrNull() }
        if (types.isNotEmpty()) {
            return types
        }
        DmpLog.report(TAG, "parseThemeSelection: invalid aiImportTypes value: $value")
        return null
    }

    /**
     * 解析创建时间过滤参数，需为非负长整型。
     * 过滤规则：createTime >= filterCreateTime 才返回
     */
    fun parseFilterCreateTime(value: String): Long? {
        val time = value.toLongOrNull()
        // 0 is accepted. With the >= test in sortAndFilterThemeRows, it keeps every row, including
        // rows without a createTime.
        if (time == null || time < 0) {
            DmpLog.report(TAG, "parseThemeSelection: invalid filterCreateTime value: $value, ignoring")
            return null
        }
        DmpLog.debug(TAG, "parseThemeSelection: filterCreateTime value: $time")
        return time
    }


    /**
     * 解析 limit 参数，格式为 "start,end"（半开区间）。
     * 如 "0,20" -> [0,20] 表示返回前 20 条；需满足 start>=0 且 end>start。
     */
    fun parseLimit(value: String): List<Int>? {
        val limits = value.split(",").mapNotNull { it.trim().toIntOrNull() }
        // Unparsable pieces are dropped before the size check, so "x,0,20" also yields [0,20].
        // "5,5" and "10,3" fail because end must exceed start.
        if (limits.size == 2 && limits[0] >= 0 && limits[1] > limits[0]) {
            return limits
        }
        DmpLog.report(TAG, "parseThemeSelection: invalid limit value: $value, expecting format 'start,end'")
        return null
    }

    /**
     * 解析时间范围参数，格式为 "begin,end"。
     * 合法时返回 [begin, end] 供按时间范围过滤使用。
     */
    fun parseTimestampRange(value: String): List<Long>? {
        val timestampRange = value.split(",").mapNotNull { it.trim().toLongOrNull() }
        // Both ends must pass TimeUtils.isReasonableTimestamp, and end must be strictly greater
        // than begin, so equal ends are rejected.
        if (timestampRange.size == 2 && TimeUtils.isReasonableTimestamp(timestampRange[0]) &&
            TimeUtils.isReasonableTimestamp(timestampRange[1]) && timestampRange[1] > timestampRange[0]
        ) {
            return timestampRange
        }
        DmpLog.report(TAG, "parseThemeSelection: invalid timestampRange value: $value")
        return null
    }

    /**
     * 获取主题数据
     */
    @JvmStatic
    fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        DmpLog.info(TAG, "query,uri:$uri, projection:${projection.contentToString()}, selection:$selection, selectionArgs:${selectionArgs.contentToString()}")

        // 获取路径段列表
        val segments = uri.pathSegments
        // A URI with no path has no resource name, so nothing can be resolved.
        if (segments.isNullOrEmpty()) {
            DmpLog.error(TAG, "uri must have resource!")
            return null
        }

        // 获取资源类型
        var resource = segments[0]
        // 解析fragment获取queryType
        val fragment = uri.fragment
        // The second path segment selects the query kind. Only "themeData" is served below; a
        // missing segment leaves queryType null, which is unsupported.
        val queryType = if (segments.size >= 2) segments[1] else null

        if (!fragment.isNullOrEmpty()) {
            // fragment按"/"分割，只需要拼接第一段
            val fragmentParts = fragment.split("/")
            // Only the fragment text before the first "/" is appended, e.g. resource gallery with
            // fragment "a/b" becomes "gallery#a", and fragment "a" also becomes "gallery#a".
            resource = if (fragmentParts.size >= 2) {
                "$resource#" + fragmentParts[0]
            } else {
                "$resource#$fragment"
            }
        }

        // getResourceId returns -1 for names it does not know, and that ends the query here.
        val resId = ConfigManager.getInstance().getResourceId(resource)
        if (resId == -1) {
            DmpLog.error(TAG,"The resource is invalid. Ensure it's a legal resource.")
            return null
        }
        // 初始化主题表适配器
        themeTableAdapter = ThemeTableAdapter.getInstanceWithId(resId)
        val cursor: Cursor? = when (queryType) {
            "themeData" -> {
                // gallery主题构造特殊游标
                queryThemeData(resId, projection, selection, selectionArgs, sortOrder)
            }
            else -> {
                DmpLog.report(TAG, "unsupported queryType: $queryType")
                null
            }
        }
        return cursor
    }

    /**
     * 获取主题数据
     */
    @JvmStatic
    fun queryThemeData(
        resId: Int, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        DmpLog.debug(
            TAG,
            "queryThemeData, resId:$resId, selection:$selection, selectionArgs:${selectionArgs?.contentToString()}"
        )
        // The resource name is read back from OSSConfig by id, and only "gallery" is served. As a
        // result, triggerThemeExtractWork below is reached only with resource "gallery".
        val resource = OSSConfig.getInstance().getResource(resId)
        if (resource != "gallery") {
            DmpLog.report(TAG, "queryThemeData: resource unsupported: $resource")
            return null
        }

        // 解析参数
        val params = parseThemeSelection(selection, selectionArgs)
        DmpLog.debug(
            TAG,
            "queryThemeData, limit:${params.limit}, timeRange:${params.timeRange}, timestampRange:${params.timestampRange}, aiImportTypes:${params.aiImportTypes}, method:${params.method}, filterCreateTime:${params.filterCreateTime}"
        )

        // 当method为themeExtract时，触发主题提取任务
        if (params.method == "themeExtract") {
            // This request never returns a cursor, whether or not work was actually added.
            triggerThemeExtractWork(resource)
            // 目前不返回游标
            return null
        }

        // 1.根据ai_import_types查询ThemeTable，获取所有docIds
        val themeTableAdapter = ThemeTableAdapter.getInstanceWithId(resId)
        // A set removes ids listed under several type ids, e.g. types 1 and 2 both listing doc 5
        // give 5 once.
        val docIds = mutableSetOf<Int>()
        val aiImportTypes = params.aiImportTypes
        // An absent or invalid aiImportTypes argument selects all valid documents, not none.
        if (!aiImportTypes.isNullOrEmpty()) {
            // 根据aiImportTypes查询docIds
            for (typeId in aiImportTypes) {
                val typeDocIds = themeTableAdapter.getDocIdsByTypeId(typeId)
                docIds.addAll(typeDocIds)
            }
        } else {
            DmpLog.debug(TAG, "queryThemeData: aiImportTypes is invalid, add all docIds")
            docIds.addAll(themeTableAdapter.getAllValidDocIds())
        }

        // 2.没有查到docId
        if (docIds.isEmpty()) {
            // An empty set also covers requested type ids that list no documents.
            DmpLog.report(TAG, "queryThemeData: no docIds found for aiImportTypes:${params.aiImportTypes}")
            return null
        }
        DmpLog.debug(TAG, "queryThemeData:docIds count=${docIds.size}-->$docIds")

        // 3.根据docIds查询metaInfo
        val docIdStrs = docIds.map { it.toString() }
        // Ids are passed as strings, and a null cursor ends the query.
        val cursor = MetaInfoTableAdapter.queryValidByDocIds(resId, docIdStrs) ?: return null
        // ensureNonEmptyCursor closes an empty cursor and returns null, so past this line
        // filteredCursor is open and has rows.
        val filteredCursor = ensureNonEmptyCursor(cursor, "cursor", "docIds:${docIds.size}") ?: return null

        // 4. 根据查询到的结果构造游标
        val curFilterCursor = if (params.timestampRange != null && params.timestampRange.size == 2) {
            // 情况1：限定了时间范围，使用范围过滤
            CursorDateFilter.filterByRange(filteredCursor, resource, params.timestampRange[0], params.timestampRange[1])
        } else if (params.timeRange != null) {
            // 情况2：限定了时间枚举
            val dateFilterType = CursorDateFilter.parseDateFilterType(params.timeRange)
            // This branch runs only when there is no timestampRange, so timestampRange takes
            // precedence when both are given. A timeRange that parseDateFilterType does not
            // recognise leaves the rows unfiltered.
            if (dateFilterType != null) {
                CursorDateFilter.filterByDateType(filteredCursor, resource, dateFilterType)
            } else {
                filteredCursor
            }
        } else {
            // 情况3：无时间过滤
            filteredCursor
        }
        // Passing filteredCursor as the fallback closes it too when the date filter produced a
        // separate, empty cursor. When no filter applied, both are the same object and it is
        // closed once.
        val filterBaseCursor = ensureNonEmptyCursor(
            curFilterCursor,
            "filterCursor",
            "timestampRange:${params.timestampRange}, timeRange:${params.timeRange}",
            filteredCursor
        ) ?: return null

        // 5. 构造gallery主题游标结构，包含aiImportTypes信息(多值时通过"|"分割)
        val combinedCursor = buildThemeRowCursor(
            filterBaseCursor,
            resId,
            sortOrder,
            params.filterCreateTime,
            params.limit
        )
        DmpLog.debug(
            TAG,
            "cursor:${filteredCursor.count}, " + "filterCursor:${filterBaseCursor.count}, combinedCursor:${combinedCursor?.count}"
        )
        // A cursor with zero rows can still be returned here, because createTime filtering and
        // paging run after the non-empty checks.
        return combinedCursor
    }

    /**
     * 排序 + 创建时间过滤 + 分页：
     * 1. 按 sortOrder 排序，缺省为 date 降序
     * 2. filterCreateTime 过滤，仅保留 createTime >= filterCreateTime 的行
     * 3. 若 limitRange 非空，按半开区间 [start, end) 截断分页
     */
    @JvmStatic
    fun sortAndFilterThemeRows(
        rowDataList: List<GalleryThemeRowData>,
        sortOrder: String?,
        filterCreateTime: Long?,
        limitRange: List<Int>?
    ): List<GalleryThemeRowData> {
        // Sorting runs before filtering and paging, so each page is cut from the fully ordered,
        // filtered list.
        val sorted = sortGalleryThemeRows(rowDataList, sortOrder)
        // A null createTime counts as 0, so such rows pass only when filterCreateTime is 0.
        val filteredByCreateTime = filterCreateTime?.let { filterTime ->
            sorted.filter { row -> (row.createTime ?: 0L) >= filterTime }
        } ?: sorted

        // 按 limit 范围截取结果（半开区间 [start, end)）
        val result =
            if (limitRange != null && limitRange.size == 2) {
                // Example: with 25 rows, limit [20,40] gives rows 20 to 24, and [30,40] gives an
                // empty list.
                val start = limitRange[0]
                if (start >= filteredByCreateTime.size) {
                    DmpLog.debug(
                        TAG,
                        "sortAndFilterThemeRows: start index $start >= total size ${filteredByCreateTime.size}, return empty"
                    )
                    emptyList()
                } else {
                    // end is clamped to the list size so that subList never runs past the end. On
                    // the queryThemeData path, parseLimit has already checked that start >= 0 and
                    // end > start.
                    val end = minOf(limitRange[1], filteredByCreateTime.size)
                    // subList returns a view over filteredByCreateTime, not a copy.
                    val paged = filteredByCreateTime.subList(start, end)
                    DmpLog.debug(
                        TAG,
                        "sortAndFilterThemeRows: limit range [$start, ${limitRange[1]}), total=${filteredByCreateTime.size}, result=${paged.size}"
                    )
                    paged
                }
            } else {
                DmpLog.debug(
                    TAG,
                    "sortAndFilterThemeRows: limitRange is null or invalid, skip limit filter"
                )
                filteredByCreateTime
            }
        return result
    }

    /**
     * 解析 sortOrder 并按排序结果对行列表排序。
     * 支持字段：date、media_id、size、createTime；格式：field [asc|desc] 或 field [ascending|descending]
     * 无效或为空时默认 date 降序。
     */
    @JvmStatic
    fun sortGalleryThemeRows(rows: List<GalleryThemeRowData>, sortOrder: String?): List<GalleryThemeRowData> {
        // A null or blank sortOrder sorts by date, newest first.
        if (sortOrder.isNullOrBlank()) {
            // 默认日期降序（最新优先）
            return rows.sortedByDescending { it.date }
        }

        // 解析 sortOrder，支持多种格式：field [desc|asc|descending|ascending]
        val parts = sortOrder.trim().split("\\s+".toRegex())
        // Input beyond "field order", e.g. "date desc limit 5", falls back to date descending.
        if (parts.isEmpty() || parts.size > 2) {
            DmpLog.report(TAG, "sortGalleryThemeRows: invalid sortOrder format (${if (parts.isEmpty()) "empty" else "too many parts"}): $sortOrder, using default sort")
            return rows.sortedByDescending { it.date }
        }

        // Field names are lowercased, so "createTime" and "CREATETIME" both select the createtime
        // branch.
        val field = parts[0].lowercase()
        // A bare field name sorts descending, e.g. "size" behaves like "size desc".
        val isDescending = if (parts.size == 1) {
            // 仅指定字段名，默认降序
            true
        } else {
            val order = parts[1].lowercase()
            when (order) {
                "desc", "descending" -> true
                "asc", "ascending" -> false
                else -> {
                    DmpLog.report(TAG, "sortGalleryThemeRows: unknown order '$order', using desc")
                    true
                }
            }
        }

        // An unsupported field falls back to date descending whatever order was requested, e.g.
        // "hash asc" sorts by date, newest first.
        val comparator = when (field) {
            "date" -> if (isDescending) compareByDescending<GalleryThemeRowData> {
                it.date
            } else compareBy {
                it.date
            }
            "media_id" -> if (isDescending) compareByDescending<GalleryThemeRowData> {
                // media_id is stored as text but compared as a number, so "9" sorts before "10" in
                // ascending order. Text that is not a number counts as 0.
                it.mediaId?.toLongOrNull() ?: 0L
            } else compareBy {
                it.mediaId?.toLongOrNull() ?: 0L
            }
            "size" -> if (isDescending) compareByDescending<GalleryThemeRowData> {
                it.size
            } else compareBy {
                it.size
            }
            "createtime" -> if (isDescending) compareByDescending<GalleryThemeRowData> {
                it.createTime ?: 0L
            } else compareBy {
                it.createTime ?: 0L
            }
            else -> {
                DmpLog.report(TAG, "sortGalleryThemeRows: unsupported sort field: $field, using default sort by date desc")
                compareByDescending<GalleryThemeRowData> {
                    it.date
                }
            }
        }
        // sortedWith is stable, so rows with equal keys keep their order from the base cursor.
        return rows.sortedWith(comparator)
    }

    /**
     * 当游标为空时上报并关闭，可选再关闭 fallback 游标；非空则原样返回。
     */
    @JvmStatic
    fun ensureNonEmptyCursor(
        cursor: Cursor, label: String, context: String, fallbackToClose: Cursor? = null
    ): Cursor? {
        // The lambda after ?: runs immediately, and only when the cursor is empty. A non-empty
        // cursor is returned unchanged, and fallbackToClose is left open.
        val curCursor = cursor.takeIf { it.count > 0 } ?: {
            DmpLog.report(TAG, "queryThemeData: $label count is 0 or invalid, context=$context")
            cursor.close()
            // The identity check avoids closing the same cursor twice when the filter returned its
            // own input.
            if (fallbackToClose != null && fallbackToClose != cursor) fallbackToClose.close()
            null
        }()
        return curCursor
    }

    /**
     * 触发themeExtractWork
     */
    @JvmStatic
    fun triggerThemeExtractWork(resource: String) {
        try {
            val resId = ConfigManager.getInstance().getResourceId(resource)
            // 先检查是否正在运行
            if (isWorkRunning(resource)) {
                // The running check comes first, so nothing is read from the work configuration
                // while a job for this resource exists or its status is unknown.
                DmpLog.report(TAG, "triggerThemeExtractWork: themeExtractWork is already running or enqueued, skip")
                return
            }

            // 从work配置获取themeExtractWork配置
            val workConfig = ConfigManager.getInstance().getWorkConfig(resource)
            if (null == workConfig) {
                DmpLog.error(TAG, "triggerThemeExtractWork: workConfig is null for $resource")
                return
            }
            // themeExtractWork is looked up only inside the dailyTask event, and the same event
            // name is passed to addWork below.
            val event = workConfig.getEvent("dailyTask")
            if (null == event) {
                DmpLog.error(TAG, "triggerThemeExtractWork: dailyTask event not found for $resource")
                return
            }

            // 遍历Event中的Works,找到themeExtractWork
            val themeExtractWorkConfig =
                event.getWorks()?.find { it.getWork() == "themeExtractWork" }
            // find returns the first work entry named themeExtractWork. A null works list also
            // ends the method here.
            if (null == themeExtractWorkConfig) {
                DmpLog.error(TAG, "triggerThemeExtractWork: themeExtractWork not found in dailyTask event")
                return
            }

            // 创建workManager
            val workManager = WorkManagerFactory.getWorkManager(resource, resId) as? AbstractWorkManager
            // The as? cast yields null when the factory returns a manager that is not an
            // AbstractWorkManager, and that case is handled like a missing manager.
            if (null == workManager) {
                DmpLog.error(TAG, "triggerThemeExtractWork: workManager is null for $resource")
                return
            }

            // 添加work并获取UUID
            val workUuid = workManager.addWork("gallery", themeExtractWorkConfig, "dailyTask", Bundle())
            // addWork gets the literal "gallery" rather than resource. queryThemeData calls this
            // method only with resource "gallery", so the two match on that path.
            DmpLog.info(TAG, "triggerThemeExtractWork: work added successfully, uuid=$workUuid")
        } catch (e: Exception) {
            // Any exception from the configuration or WorkManager calls is logged and dropped, so
            // the caller never sees a failure.
            DmpLog.error(TAG, "triggerThemeExtractWork error：${e.message}")
        }
    }
}
