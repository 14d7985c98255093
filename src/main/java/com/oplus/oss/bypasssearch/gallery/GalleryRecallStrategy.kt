/*
 * Gallery search provider: startSearch rewrites the raw query and passes it to query(), which
 * prepares the gallery plugin and then builds OCR text rows synchronously, capped at 100 matches.
 * It then starts a background local-image query with a timeout, and that query stores its rows on
 * the same SearchResultCursor as its cached cursor. queryById builds a similar cursor directly
 * from a list of media ids and adds a content uri to each row. Every SearchResultCursor made here
 * shares the iDataFilter listener, which filters records, renames their keys, and decides whether
 * local results are shown. All gallery access goes through the shared gallerySearchUtil, which is
 * initialised once in init.
 */
package com.oplus.oss.bypasssearch.gallery

import android.database.Cursor
import android.database.MatrixCursor
import com.oplus.oss.bypasssearch.AsyncSearchCursor
import com.oplus.oss.bypasssearch.BypassFilterParam
import com.oplus.oss.bypasssearch.BypassRequest
import com.oplus.oss.bypasssearch.BypassSearchProvider
import com.oplus.oss.bypasssearch.SearchResultCursor
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.common.utils.processor.GalleryBaseConvert
import com.oplus.oss.config.rus.RUSManager
import kotlin.math.min

internal class GalleryRecallStrategy(type: String) : BypassSearchProvider(type) {
    /**
     * Every use goes through a safe call, so if this is null each query method takes its
     * null-cursor path.
     */
    private var gallerySearchUtil: GallerySearchUtil? = GallerySearchUtil()
    companion object {
        private const val TAG = "GalleryRecallStrategy"
        // These names are read as column names from gallery cursors and also used as keys in the
        // maps handled by iDataFilter.
        private const val EXTRA_COLUMN_URI = "uri"
        private const val EXTRA_COLUMN_ID = "media_id"
        private const val EXTRA_COLUMN_TIME = "datetaken"
        private const val EXTRA_COLUMN_TYPE = "type"
        private const val EXTRA_COLUMN_PATH = "path"
        private const val EXTRA_COLUMN_TAGS = "tags"
        private const val EXTRA_COLUMN_OCR = "ocr"
        private const val EXTRA_COLUMN_ADDRESS = "address"
        private const val EXTRA_COLUMN_NAME = "name"
        private const val EXTRA_COLUMN_ABSOLUTE_PATH = "absolutePath"
        private const val EXTRA_COLUMN_BUCKET_DISPLAY_NAME = "bucket_display_name"
        private const val EXTRA_COLUMN_SIZE = "size"
        const val SEARCH_PICTURE_LIMIT: Int = 600 // 单次搜索检索的最大数量
        const val SEARCH_PICTURE_SHOW_LIMIT: Int = 500 // 单次搜索显示的最大数量
        const val SEARCH_PICTURE_OCR_LIMIT: Int = 100 //单次搜索OCR的最大数量
        // Used only by generateDocId below: the fallback id when mediaID has no digits, and the
        // width that digit-only ids are padded to.
        private const val GALLERY_INIT_INVALID_DOC_ID = "0000000000"
        private const val GALLERY_INIT_DOC_ID_MAX_LENGTH = 10
        const val SEARCH_PICTURE_TIMEOUT: Long = 5000 // 单次搜索的超时时间（毫秒）
        // Matched as a substring of mime_type, so for example "image/jpeg" passes and "video/mp4"
        // is skipped; rows with a null mime_type are kept.
        const val MEDIA_IMG_TYPE = "image"
        // A query ending with any of these words counts as a gallery query in shouldShowLocalData.
        private val GALLERY_SUFFIX_WORDS = listOf( "照片", "图片", "视频", "截图", "动图", "相片", "像片", "影像", "图画")
        private const val STR_GALLERY = "相册"
    }

    /**
     * Keeps only the digits of mediaID. No digits gives the invalid id constant. Ten or more
     * digits returns the untouched mediaID, with any non-digits still in it. Shorter runs are
     * left-padded with '0' to ten characters, and the first '0' becomes '1'.
     */
    private fun generateDocId(mediaID: String): String {
        val rawDocId = StringBuilder()
        for (ch in mediaID) {
            if (ch.isDigit()) {
                rawDocId.append(ch)
            }
        }
        val rawDocIdStr = rawDocId.toString()
        // For example, "123" pads to "0000000123" and becomes "1000000123". Since at least one pad
        // zero is always added here, replaceFirst always hits the leading pad and never a real
        // digit.
        return when {
            rawDocIdStr.isEmpty() -> GALLERY_INIT_INVALID_DOC_ID
            rawDocIdStr.length >= GALLERY_INIT_DOC_ID_MAX_LENGTH -> mediaID
            else -> {
                rawDocIdStr.padStart(GALLERY_INIT_DOC_ID_MAX_LENGTH, '0')
                    .replaceFirst("0", "1")
            }
        }
    }

    /**
     * Shared filter for every SearchResultCursor built in this class, so changing it affects OCR,
     * local, and by-id results alike.
     */
    private val iDataFilter =
        object  : SearchResultCursor.FilterListener {
            override fun onFilterList(
                filterParam: BypassFilterParam,
                data: List<Map<String, Any>>
            ): MutableList<MutableMap<String, Any>> {
                // Records are first narrowed by getKitResultByFilterParam and then rebuilt with a
                // fixed set of keys.
                val fullResult = mutableListOf<MutableMap<String, Any>>()
                val searchResult = getKitResultByFilterParam(filterParam, data)
                for (info in searchResult) {
                    // A missing key becomes an empty string rather than being left out, so every
                    // output map carries all thirteen keys.
                    val uri = if (info.containsKey("uri")) info["uri"].toString() else ""
                    val docId = if (info.containsKey("docID")) info["docID"].toString() else ""
                    val resource = if (info.containsKey("resource")) info["resource"].toString() else ""
                    val date = if (info.containsKey("datetaken")) info["datetaken"].toString() else ""
                    val type = if (info.containsKey("type")) info["type"].toString() else ""
                    val path = if (info.containsKey(EXTRA_COLUMN_PATH)) info[EXTRA_COLUMN_PATH].toString() else ""
                    val bucketName = if (info.containsKey(EXTRA_COLUMN_BUCKET_DISPLAY_NAME)) info[EXTRA_COLUMN_BUCKET_DISPLAY_NAME].toString() else ""
                    val tags = if (info.containsKey(EXTRA_COLUMN_TAGS)) info[EXTRA_COLUMN_TAGS].toString() else ""
                    val ocr = if (info.containsKey(EXTRA_COLUMN_OCR)) info[EXTRA_COLUMN_OCR].toString() else ""
                    val location = if (info.containsKey(EXTRA_COLUMN_ADDRESS)) info[EXTRA_COLUMN_ADDRESS].toString() else ""
                    val title = if (info.containsKey(EXTRA_COLUMN_NAME)) info[EXTRA_COLUMN_NAME].toString() else ""
                    val mediaId = if (info.containsKey(EXTRA_COLUMN_ID)) info[EXTRA_COLUMN_ID].toString() else ""
                    val size = if (info.containsKey("_size")) info["_size"].toString() else ""
                    // Several keys are renamed on the way out: datetaken→date, path→absolutePath,
                    // bucket_display_name→bucket_name, address→location, name→title, _size→size.
                    fullResult.add(mutableMapOf(
                        "date" to date,
                        EXTRA_COLUMN_URI to uri,
                        EXTRA_COLUMN_ID to mediaId,
                        "resource" to resource,
                        "docID" to docId,
                        EXTRA_COLUMN_TYPE to type,
                        EXTRA_COLUMN_ABSOLUTE_PATH to path,
                        "bucket_name" to bucketName,
                        EXTRA_COLUMN_TAGS to tags,
                        EXTRA_COLUMN_OCR to ocr,
                        "location" to location,
                        "title" to title,
                        EXTRA_COLUMN_SIZE to size,
                    ))
                }
                return fullResult
            }
            // Cloud data is shown unconditionally, whatever the parameters.
            override fun shouldShowCloudData(filterParam: BypassFilterParam?): Boolean {
                return true
            }

            // The checks run in order, and the first match wins. A null filterParam or no
            // multi-photo support hides local data. A search intent shows it. No LLM response
            // shows it. Otherwise it is shown only if the query ends with a gallery suffix word or
            // contains STR_GALLERY.
            override fun shouldShowLocalData(filterParam: BypassFilterParam?): Boolean {
                if (filterParam == null || !filterParam.dmpSdkSupportMultiPhoto) {
                    return false
                }
                if (filterParam.searchIntent) {
                    return true
                }
                if (!filterParam.hasLlmResponse) {
                    return true
                }
                // A null query makes endsWith yield null, which compares unequal to true, so it
                // never matches.
                val matchCondition = GALLERY_SUFFIX_WORDS.any {
                    filterParam.query?.endsWith(it) == true
                }
                if (matchCondition) {
                    return true
                }
                val isAlbumQuery = filterParam.query?.contains(STR_GALLERY) ?: false
                return isAlbumQuery
            }
        }

    /**
     * Property initialisers run in declaration order before this block, so gallerySearchUtil is
     * already constructed when init is called on it.
     */
    init {
        val context = ContextUtils.getContext()
        gallerySearchUtil?.init(context)
    }

    /**
     * 按搜索类型筛选
     *
     * @param data 需要过滤的搜索结果
     * @return 过滤后的搜索结果
     */
    private fun getKitConditionResult(data: List<Map<String, Any>>): List<Map<String, Any>> {
        // Keeps records whose type bits intersect mask 8, 256 or 512, using the rules in
        // getSearchTypeResult.
        return getSearchTypeResult(data, listOf(
                8,
                256,
                512
            ))
    }

    /**
     * 搜索结果过滤
     *
     * @param filterParam   过滤入参{@link BypassFilterParam}
     * @param data          需要过滤的搜索结果
     * @return 过滤后的搜索结果
     */
    private fun getKitResultByFilterParam(
        filterParam: BypassFilterParam,
        data: List<Map<String, Any>>
    ): List<Map<String, Any>> {
        DmpLog.debug(TAG, "getKitResultByFilterParam. filterParam: $filterParam")
        // Filtering applies only when there is neither a search intent nor an LLM response; in
        // both of those cases data passes through unchanged.
        if (filterParam.searchIntent) {
            return data
        } else if (filterParam.hasLlmResponse) {
            return data
        } else {
            return getSemanticSearchResult(data)
        }
    }

    /**
     * 获取筛选结果
     *
     * @param data          未过滤的数据
     * @param searchTypes   可搜索的类型
     * @return 过滤后的结果
     */
    private fun getSearchTypeResult(data: List<Map<String, Any>>, searchTypes: List<Int>): List<Map<String, Any>> {
        // An empty mask list keeps nothing, while a -1 in the list keeps everything without
        // parsing any types.
        if (searchTypes.isEmpty()) {
            return emptyList()
        }

        if (searchTypes.contains(-1)) {
            return data
        }

        try {
            val validData = mutableListOf<Map<String, Any>>()
            for (info in data) {
                // A record with no type defaults to -1 and is kept unconditionally by the check
                // below.
                val type = info.getOrDefault("type", -1)
                // The type may be a comma-separated list that is summed. For example, "8,256"
                // gives 264, and 264 and 8 = 8 > 0, so a search type of 8 keeps it.
                val typeVal =
                    type.toString().splitToSequence(",").map { it.toInt() }.sum()
                if (typeVal == -1) {
                    validData.add(info)
                    continue
                }
                for (searchType in searchTypes) {
                    // The infix "and" binds tighter than ">", so this tests (typeVal and
                    // searchType) > 0.
                    if (typeVal and searchType > 0) {
                        validData.add(info)
                        break
                    }
                }
            }
            return validData
        } catch (e: NumberFormatException) {
            DmpLog.report(TAG, "getSearchTypeResult:${e.message}")
            return data
        }
    }

    /**
     * 获取筛选结果
     *
     * @param data          未过滤的数据
     * @return 过滤后的结果
     */
    private fun getSemanticSearchResult(data: List<Map<String, Any>>): List<Map<String, Any>> {
        // All or nothing: the entire list is returned if at least one record carries bit 8 or bit
        // 256, and otherwise nothing is returned.
        try {
            var dataValiDate = false
            for (info in data) {
                val type = info.getOrDefault("type", -1)
                val typeVal =
                    type.toString().splitToSequence(",").map { it.toInt() }.sum()
                // Records with type -1 cannot make the list valid on their own. An empty list, or
                // one with only -1 types, yields emptyList.
                if (typeVal == -1) {
                    continue
                }
                if ( typeVal and 8 > 0 ||
                    typeVal and 256 > 0) {
                    dataValiDate = true
                }
            }
            return if (dataValiDate) data else emptyList()
        } catch (e: NumberFormatException) {
            DmpLog.report(TAG, "getSearchTypeResult:${e.message}")
            return emptyList()
        }
    }

    /**
     * Splits OCR text into consecutive pieces of the configured chunk size; null or empty text
     * gives an empty list.
     */
    private fun processOcr(ocr: String?): List<String> {
        if (ocr.isNullOrEmpty()) {
            return mutableListOf()
        }
        val ret = mutableListOf<String>()
        val chunkSize = RUSManager.getInstance().getRUSConfig().aiSearchConfig.aiSearchSettings.aiSearchChunkSize
        // One extra chunk is always counted. Length 250 with size 100 gives 3 chunks: [0,100),
        // [100,200), [200,250). Length 200 also gives 3, but the third range [200,200) is empty
        // and is skipped by the check below.
        val num_chunk = ocr.length / chunkSize + 1
        for (idx in 0 until num_chunk) {
            val startIndex = idx * chunkSize
            val endIndex = min((idx + 1) * chunkSize, ocr.length)
            if (startIndex < endIndex && endIndex <= ocr.length) {
                val newOCR = ocr.substring(startIndex, endIndex)
                ret.add(newOCR)
            }
        }
        return ret
    }

    /**
     * Runs on the AsyncSearchCursor task started in query(). It copies matching image rows into a
     * new MatrixCursor and stores that cursor on searchResultCursor through setCachedCursor. A
     * null or empty gallery result returns null without touching searchResultCursor.
     */
    private fun queryLocalDataTask(query: String, searchResultCursor: SearchResultCursor): Cursor? {
        // Passes -1 and SEARCH_PICTURE_LIMIT to queryAlbumsDetail; queryOcrDataTask passes 1 and
        // the OCR limit to the same call.
        val showGalleryCursor =
            gallerySearchUtil?.queryAlbumsDetail(query, -1, SEARCH_PICTURE_LIMIT)
        if (showGalleryCursor == null) {
            DmpLog.report(TAG, "fail to query gallery $query")
            return null
        }
        if (showGalleryCursor.count == 0) {
            showGalleryCursor.close()
            return null
        }
        val columns = showGalleryCursor.columnNames

        // 用于外界迭代的本地结果
        val pathCursor = columns.plus("chunkID").plus("docID")
        // The new columns are the source columns in the same order, followed by chunkID and docID.
        // Source indices therefore address the same column here, which the copy loop below relies
        // on.
        val showGalleryNewCursor = MatrixCursor(pathCursor)
        var filterDocIds = mutableListOf<String>()
        var dataCount = 0
        while (showGalleryCursor.moveToNext()) {

            val idIndex: Int = showGalleryCursor.getColumnIndex(EXTRA_COLUMN_ID)
            val mediaId: String? =
                if (showGalleryCursor.isNull(idIndex)) {
                    null
                } else {
                    showGalleryCursor.getString(idIndex)
                }

            val pathIdIndex: Int = showGalleryCursor.getColumnIndex(EXTRA_COLUMN_URI)
            val path =
                if (showGalleryCursor.isNull(pathIdIndex)) {
                    null
                } else {
                    showGalleryCursor.getString(pathIdIndex)
                }

            // Rows need both a uri and a media_id, because both are combined into the path written
            // below.
            if (path == null || path.isEmpty() || mediaId == null || mediaId.isEmpty()) {
                continue
            }
            val typeIndex = showGalleryCursor.getColumnIndex("mime_type")
            val type =
                if (showGalleryCursor.isNull(typeIndex)) {
                    null
                } else {
                    showGalleryCursor.getString(typeIndex)
                }

            if (type != null && !type.contains(MEDIA_IMG_TYPE)) {
                continue
            }
            val timeIndex: Int = showGalleryCursor.getColumnIndex(EXTRA_COLUMN_TIME)
            val time =
                if (showGalleryCursor.isNull(timeIndex)) {
                    null
                } else {
                    showGalleryCursor.getString(timeIndex)
                }

            val timeStamp =
                if (time != null) {
                    TimeUtils.formatMillisString(time)
                } else {
                    null
                }

            // Rows whose datetaken is missing or gives an empty string from
            // TimeUtils.formatMillisString are dropped and logged.
            if (timeStamp == null || timeStamp.isEmpty()) {
                DmpLog.debug(TAG, "filter picture ${DmpLog.sanitize(mediaId)} by timeStamp$time")
                continue
            }
            // The limit is checked only after a row has passed every filter, so skipped rows do
            // not use it up.
            if (dataCount >= SEARCH_PICTURE_LIMIT) {
                break
            }
            dataCount++
            val docId = GalleryUtils.generateDocId(mediaId)
            val decodedPath = "$path/$mediaId"
            val newColumnValue = arrayOfNulls<Any>(pathCursor.size)
            // docID is written at its index in the new cursor. Source columns are copied at their
            // source index, which matches because of the column order above. chunkID stays null
            // for local rows.
            for (name in pathCursor) {
                if (name ==  "docID") {
                    newColumnValue[showGalleryNewCursor.getColumnIndex(name)] = docId
                }
                val index = showGalleryCursor.getColumnIndex(name)
                if (index != -1) {
                    newColumnValue[index] = showGalleryCursor.getString(index)
                }
            }
            newColumnValue[pathIdIndex] = decodedPath
            showGalleryNewCursor.addRow(newColumnValue)
        }

        // Attaches the rows to the OCR cursor created in query(), and also returns them as the
        // async task's result.
        searchResultCursor.setCachedCursor(showGalleryNewCursor)
        searchResultCursor.setFilterDocIds(filterDocIds)
        showGalleryCursor.close()
        return showGalleryNewCursor
    }

    /**
     * Always returns a SearchResultCursor, possibly with a null inner cursor. Each OCR row becomes
     * one cursor row per text chunk, tagged with chunkID and docID, and the media_id of every OCR
     * row is collected into filterDocIds.
     */
    private fun queryOcrDataTask(query: String): SearchResultCursor {
        val queryCursor =
            gallerySearchUtil?.queryAlbumsDetail(query, 1, SEARCH_PICTURE_OCR_LIMIT)
        // With no gallery cursor the result has no data and no columns. An empty cursor still
        // passes its column names on.
        if (queryCursor == null) {
            val searchResultCursor =
                SearchResultCursor(
                    dataType,
                    null,
                    iDataFilter,
                    emptyArray()
                )
            return searchResultCursor
        }
        if (queryCursor.count == 0) {
            val columns = queryCursor.columnNames
            queryCursor.close()
            return SearchResultCursor(dataType, null, iDataFilter, columns)
        }
        val columns = queryCursor.columnNames
        // Columns are the source columns followed by chunkID and docID, so source indices can be
        // reused as target indices in the chunk loop.
        val pathCursor = columns.plus("chunkID").plus("docID")
        val ocrSearchCursor = MatrixCursor(pathCursor)


        val showGalleryCursor = MatrixCursor(pathCursor)
        var filterDocIds = mutableListOf<String>()

        var dataCount = 0
        while (queryCursor.moveToNext()) {
            val idIndex = queryCursor.getColumnIndex(EXTRA_COLUMN_ID)
            val mediaId: String? =
                if (queryCursor.isNull(idIndex)) {
                    null
                } else {
                    queryCursor.getString(idIndex)
                }

            val pathIdIndex = queryCursor.getColumnIndex(EXTRA_COLUMN_URI)
            val path =
                if (queryCursor.isNull(pathIdIndex)) {
                    null
                } else {
                    queryCursor.getString(pathIdIndex)
                }

            if (path == null || path.isEmpty() || mediaId == null || mediaId.isEmpty()) {
                continue
            }
            val typeIndex = queryCursor.getColumnIndex("mime_type")
            val type =
                if (queryCursor.isNull(typeIndex)) {
                    null
                } else {
                    queryCursor.getString(typeIndex)
                }

            if (type != null && !type.contains(MEDIA_IMG_TYPE)) {
                continue
            }
            val timeIndex = queryCursor.getColumnIndex(EXTRA_COLUMN_TIME)
            val time =
                if (queryCursor.isNull(timeIndex)) {
                    null
                } else {
                    queryCursor.getString(timeIndex)
                }

            val timeStamp =
                if (time != null) {
                    TimeUtils.formatMillisString(time)
                } else {
                    null
                }

            if (timeStamp == null || timeStamp.isEmpty()) {
                continue
            }
            if (dataCount >= SEARCH_PICTURE_OCR_LIMIT) {
                break
            }
            // The counter is incremented before the OCR type check below, so rows rejected there
            // still count towards SEARCH_PICTURE_OCR_LIMIT.
            dataCount++
            val docId = GalleryUtils.generateDocId(mediaId)
            val decodedPath = "$path/$mediaId"
            val ocrTypeIndex = queryCursor.getColumnIndex(EXTRA_COLUMN_TYPE)
            val ocrType =
                if (ocrTypeIndex != -1) queryCursor.getInt(ocrTypeIndex) else -1

            // Only rows whose type column reads 1 are expanded into chunks; a missing type column
            // reads as -1 and is skipped.
            if (ocrType != 1) {
                continue
            }

            val index = queryCursor.getColumnIndex(EXTRA_COLUMN_OCR)
            val ocr = if (index != -1) queryCursor.getString(index) else null
            val chunkOcr = processOcr(ocr)

            // The id is recorded even when the OCR text is empty and no chunk rows follow.
            filterDocIds.add(mediaId)
            var chunkIdx = 0
            // Each chunk becomes its own row with the other columns copied. For example, 250
            // characters at chunk size 100 give three rows with chunkID 0, 1 and 2.
            for (chunk in chunkOcr) {
                val newColumnValue = arrayOfNulls<Any>(pathCursor.size)
                for (name in pathCursor) {
                    val nameIndex = queryCursor.getColumnIndex(name)
                    if (nameIndex != -1) {
                        // ocr 得单独处理一下
                        if (nameIndex != index) {
                            newColumnValue[nameIndex] = queryCursor.getString(nameIndex)
                        } else {
                            newColumnValue[nameIndex] = chunk
                        }
                    } else {
                        // chunkIdx restarts at 0 for each media item and advances once per row, so
                        // chunkID numbers the chunks within one image.
                        if (name == "chunkID") {
                            newColumnValue[ocrSearchCursor.getColumnIndex(name)] = chunkIdx
                            chunkIdx++
                        }
                        if (name == "docID") {
                            newColumnValue[ocrSearchCursor.getColumnIndex(name)] = docId
                        }
                    }
                }
                // Same "uri/media_id" rewrite as in queryLocalDataTask.
                newColumnValue[pathIdIndex] = decodedPath
                if (chunk.isNotEmpty()) {
                    ocrSearchCursor.addRow(newColumnValue)
                }
            }
        }
        // The chunk rows are the main data, and the local rows arrive later through
        // setCachedCursor.
        val searchResultCursor =
            SearchResultCursor(dataType, ocrSearchCursor, iDataFilter, ocrSearchCursor.columnNames)
        searchResultCursor.setFilterDocIds(filterDocIds)
        queryCursor.close()
        return searchResultCursor
    }

    /**
     * 查询搜索结果
     *
     * @param query 搜索词
     * @return 搜索结果
     */
    fun query(query: String): SearchResultCursor? {
        // An empty query returns null before any gallery work happens.
        if (query.isEmpty()) {
            return null
        }

        val start = System.currentTimeMillis()
        // Only the time taken to prepare the gallery plugin is logged here.
        GallerySearchUtil.warmUpGallery()
        DmpLog.debug(TAG, "prepare gallery plugin :${System.currentTimeMillis() - start}ms")

        // The OCR search runs on the calling thread; only the local-image search below runs
        // asynchronously.
        val resultCursor = queryOcrDataTask(query)
        DmpLog.debug(TAG, "search gallery ocr :${System.currentTimeMillis() - start}ms")

        if (resultCursor != null) {
            // The local query is wrapped with SEARCH_PICTURE_TIMEOUT (5000 ms) and, when it
            // finishes, writes into resultCursor itself through setCachedCursor.
            val asyncCursor = AsyncSearchCursor(TAG, SEARCH_PICTURE_TIMEOUT) {
                queryLocalDataTask(query, resultCursor)
            }
            // The async cursor is attached before start(), so the result cursor already holds it
            // when the task begins.
            resultCursor.setAsyncCursor(asyncCursor)
            asyncCursor.start()
        }
        return resultCursor
    }

    /**
     * 根据识别出来的相册id查询相册
     *
     * @param mediaIdList 图库媒体id
     * @return 搜索结果
     */
    override fun queryById(mediaIdList: List<String>): SearchResultCursor? {
        // Builds rows for the given media ids, up to SEARCH_PICTURE_LIMIT, and uses the same
        // MatrixCursor as both the main cursor and the cached cursor. An empty id list, a null
        // gallery cursor, or an empty one returns null.
        val start = System.currentTimeMillis()
        if (mediaIdList.isEmpty()) {
            return null
        }
        val queryCursor =
            gallerySearchUtil?.querySearchInfo(mediaIdList, SEARCH_PICTURE_LIMIT)

        if (queryCursor == null) {
            DmpLog.report(TAG, "fail to query gallery $mediaIdList")
            return null
        }
        if (queryCursor.count == 0) {
            queryCursor.close()
            DmpLog.info(TAG, "query cost ${System.currentTimeMillis() - start} ms, result size = 0")
            return null
        }
        val columns = queryCursor.columnNames

        // 用于透传给Gallery的方法
        val pathCursor = columns.plus("chunkID").plus("docID").plus("uri")
        val ocrSearchCursor = MatrixCursor(pathCursor)

        val filterDocIds = mutableListOf<String>()

        var dataCount = 0
        while (queryCursor.moveToNext()) {
            val idIndex = queryCursor.getColumnIndex(EXTRA_COLUMN_ID)
            val mediaId: String? =
                if (queryCursor.isNull(idIndex)) {
                    null
                } else {
                    queryCursor.getString(idIndex)
                }

            // Unlike the query paths, no uri is needed here; the uri column is filled from the
            // media id instead.
            if (mediaId == null || mediaId.isEmpty()) {
                continue
            }
            val typeIndex = queryCursor.getColumnIndex("mime_type")
            val type =
                if (queryCursor.isNull(typeIndex)) {
                    null
                } else {
                    queryCursor.getString(typeIndex)
                }

            if (type != null && !type.contains(MEDIA_IMG_TYPE)) {
                continue
            }
            val timeIndex = queryCursor.getColumnIndex(EXTRA_COLUMN_TIME)
            val time =
                if (queryCursor.isNull(timeIndex)) {
                    null
                } else {
                    queryCursor.getString(timeIndex)
                }

            val timeStamp =
                if (time != null) {
                    TimeUtils.formatMillisString(time)
                } else {
                    null
                }

            if (timeStamp == null || timeStamp.isEmpty()) {
                DmpLog.debug(TAG, "filter picture ${DmpLog.sanitize(mediaId)} by timeStamp$time")
                continue
            }
            if (dataCount >= SEARCH_PICTURE_LIMIT) {
                break
            }
            dataCount++
            val docId = GalleryUtils.generateDocId(mediaId)

            // Parses media_id with toInt(), so a non-numeric id throws NumberFormatException,
            // which this method does not catch.
            val ret = GalleryBaseConvert.convertToUri(mediaId.toInt())


            val newColumnValue = arrayOfNulls<Any>(pathCursor.size)
            for (name in pathCursor) {
                if (name ==  "docID") {
                    newColumnValue[ocrSearchCursor.getColumnIndex(name)] = docId
                }
                if (name == EXTRA_COLUMN_URI) {
                    // Takes the first element if convertToUri returned an array whose first item
                    // is a String, and otherwise stores an empty string.
                    newColumnValue[ocrSearchCursor.getColumnIndex(name)] = (ret as? Array<*>)?.getOrNull(0) as? String ?: ""
                }
                val nameIndex = queryCursor.getColumnIndex(name)
                if (nameIndex != -1) {
                    newColumnValue[nameIndex] = queryCursor.getString(nameIndex)
                }
            }
            ocrSearchCursor.addRow(newColumnValue)
        }

        val searchResultCursor =
            SearchResultCursor(dataType, ocrSearchCursor, iDataFilter, ocrSearchCursor.columnNames)
        // Data and cache point to the same rows, and filterDocIds is passed empty.
        searchResultCursor.setCachedCursor(ocrSearchCursor)
        searchResultCursor.setFilterDocIds(filterDocIds)
        // Both counts are read before queryCursor is closed below.
        DmpLog.info(
            TAG,
            "gallery queryById cost ${System.currentTimeMillis() - start} ms, ocr size = " +
                    "${ocrSearchCursor.count}, cache count=${queryCursor.count}"
        )
        queryCursor.close()
        return searchResultCursor
    }

    override fun startSearch(queryRequest: BypassRequest): SearchResultCursor? {
        val query = queryRequest.rawQuery
        // The raw query is rewritten by GalleryQueryProcess before searching, so query() never
        // sees the user's original text.
        val rewriteQuery = GalleryQueryProcess().rewriteQuery(query)
        return this.query(rewriteQuery)
    }
}
