/*
 * Wraps a source cursor of bypass search results as a MatrixCursor with the configured columns and
 * reports it through IAISearchCursor, while handing out rows as maps. fillRows copies source rows
 * into the matrix, and getDocumentData looks up one document by docID in the source.
 * queryLocalData waits for any attached async cursor, then reads every row of the cached cursor
 * (or the matrix itself) and skips listed docIDs. Both paths pass their rows through the optional
 * FilterListener, which may veto, drop or reorder them.
 */
package com.oplus.oss.bypasssearch

import android.database.Cursor
import android.database.MatrixCursor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.explainvalue.IAISearchCursor

/**
 * Matrix cursor over bypass search results, with helpers to look up
 * and filter rows by docID.
 */
internal class SearchResultCursor(
    resource: String,
    val sourceCursor: Cursor?,
    val filterListener: FilterListener?,
    val columns: Array<String>
) : MatrixCursor(columns), IAISearchCursor {
    /**
     * Filled by addDocId; getDocIds returns this live list, so callers' changes show up here.
     */
    private val docIds = arrayListOf<String>()

    /**
     * Separate from docIds; only setFilterDocIds writes it and getFilterDocIds reads it.
     */
    var docIdList: MutableList<String>? = null

    private val resource: String

    /**
     * Starts as the source row count and is narrowed by fillRows; reported by getLimitCount.
     */
    private var limitCount = 0

    private var asyncCursor: AsyncSearchCursor? = null

    /**
     * Volatile, so a cursor set through setCachedCursor on one thread is visible to queryLocalData
     * on another; it starts as sourceCursor.
     */
    @Volatile
    private var cachedCursor: Cursor? = null

    /**
     * Values are stored at the source cursor's column index, so these names are expected to sit at
     * the same positions in the source.
     */
    var rowColumns: Array<String> = columns

    /**
     * listener for filter result.
     */
    interface FilterListener {
        /**
         * Perform filter or reorder result.
         */
        fun onFilterList(
            filterParam: BypassFilterParam,
            cloudRows: List<Map<String, Any>>
        ): MutableList<MutableMap<String, Any>>

        /**
         * Check if cloud data should be shown.
         */
        fun shouldShowCloudData(filterParam: BypassFilterParam?): Boolean {
            // By default cloud rows are kept; getDocumentData returns null when this gives false.
            return true
        }

        /**
         * Check if local data should be shown.
         */
        fun shouldShowLocalData(filterParam: BypassFilterParam?): Boolean {
            // By default local rows are kept; queryLocalData returns null when this gives false.
            return true
        }
    }

    init {
        cachedCursor = sourceCursor
        this.resource = resource
        limitCount = sourceCursor?.count ?: 0
        rowColumns = columns
    }

    fun addDocId(docId: String) {
        docIds.add(docId)
    }

    /**
     * Prefers the cached cursor and falls back to this matrix when none is set.
     */
    fun resolveCursor(): Cursor {
        return cachedCursor ?: this
    }

    fun getDocIds(): MutableList<String> {
        return docIds
    }

    fun setAsyncCursor(asyncCursor: AsyncSearchCursor) {
        this.asyncCursor = asyncCursor
    }

    fun setCachedCursor(cursor: Cursor) {
        this.cachedCursor = cursor
    }

    /**
     * Unlike resolveCursor, this ignores the cached cursor; BypassStrategyUtil row lookups read
     * through it.
     */
    fun resolveSourceCursor(): Cursor {
        return sourceCursor ?: this
    }

    fun addRowFromCursor(cursor: Cursor) {
        val values = Array<Any>(rowColumns.size) { "" }
        rowColumns.forEach { columnName ->
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) values[index] = cursor.getString(index) ?: ""
        }
        addRow(values)
    }

    override fun getLimitCount(): Int {
        return limitCount
    }

    override fun isKeepLocalData(): Boolean {
        // Only the resource named Picture reports that local data should be kept.
        return resource == "Picture"
    }

    override fun getResource(): String {
        return resource
    }

    override fun getHighPriorCnt(): Int {
        return 0
    }

    /**
     * Always the full source row count, whereas getLimitCount reflects what fillRows copied.
     */
    override fun getMaxCount(): Int {
        return sourceCursor?.count ?: 0
    }

    fun getFilterDocIds(): MutableList<String>? {
        return docIdList
    }

    fun asCursor(): Cursor {
        return this
    }
    /**
     * Copies up to count rows into the matrix, starting from wherever the source cursor currently
     * sits, and then rewinds the source. Example: count 10 with 4 source rows adds 4 rows and sets
     * limitCount to 4, because moveToNext fails for the remaining passes.
     */
    fun fillRows(count: Int) {
        sourceCursor ?: run {
            DmpLog.error(TAG, "invalid cursor")
            return
        }
        val cursor = sourceCursor
        limitCount = minOf(count, cursor.count)
        for (idx in 0 until count) {
            if (cursor.moveToNext()) {
                val values = Array<Any>(rowColumns.size) { "" }
                rowColumns.forEach { columnName ->
                    val index = cursor.getColumnIndex(columnName)
                    if (index != -1) values[index] = cursor.getString(index) ?: ""
                }
                addRow(values)
            }
        }
        // Rewinds so the next moveToNext on the source starts at its first row.
        cursor.moveToPosition(-1)
    }

    fun setFilterDocIds(ids: MutableList<String>) {
        docIdList = ids
    }

    fun getDocumentData(
        docId: String,
        resource: String,
        filterParam: BypassFilterParam
    ): Map<String, Any>? {
        // check filter
        if (filterListener != null) {
            // A listener that refuses cloud data makes the lookup return null before any row is
            // searched.
            val uncompleted = !filterListener.shouldShowCloudData(filterParam)
            if (uncompleted) return null
        }
        return filterSingleDocument(docId, resource, filterParam)
    }

    fun queryLocalData(
        filterParam: BypassFilterParam,
        filterIDs: List<String>
    ): List<Map<String, Any>>? {
        if (filterListener != null) {
            val uncompleted = !filterListener.shouldShowLocalData(filterParam)
            if (uncompleted) return null
        }
        // wait for the async cursor to finish
        asyncCursor?.getResult()
        // queryFilteredRows reads through resolveCursor, so it sees any cursor set by
        // setCachedCursor before this point.
        return queryFilteredRows(filterParam, filterIDs)
    }

    /**
     * Adds docID and resource keys to the found row, then returns the listener's first kept row;
     * no match or an empty listener result gives null.
     */
    private fun filterSingleDocument(docId: String, resource: String, filterParam: BypassFilterParam): Map<String, Any>? {
        val row = BypassStrategyUtil.findRowByDocId(docId, resource, this)
        if (!row.isNullOrEmpty()) {
            row["docID"] = docId
            row["resource"] = resource
            if (filterListener == null) return row
            val list = filterListener.onFilterList(filterParam, listOf(row))
            return if (list.isNotEmpty()) return list.first() else null
        }
        return null
    }

    /**
     * The docID column is the source of the last header mapping whose dest is docID; without such
     * a mapping the method returns null. Rows lacking that column, or whose docID is in filterIDs,
     * are skipped. Each kept map stores that column under docID and gains a resource key. Example:
     * mapping _id to docID with filterIDs [a]; rows with _id a and b yield one map, with docID b.
     */
    private fun queryFilteredRows(filterParam: BypassFilterParam, filterIDs: List<String>): List<Map<String, Any>>? {
        val curCursor = resolveCursor()
        curCursor.moveToPosition(-1)
        val rows = mutableListOf<MutableMap<String, String>>()
        val columnNames = curCursor.columnNames
        val resource = resource
        // the last header mapped to "docID" names the docID column
        val docIdColumnName = ConfigManager.getInstance().getLLMRequestConfig(resource).getLLMRequestCoreConfig()
            ?.header
            ?.lastOrNull { it?.dest == "docID" }
            ?.source
        docIdColumnName ?: return null
        while (curCursor.moveToNext()) {
            val row = HashMap<String, String>()
            val docIdIndex = curCursor.getColumnIndex(docIdColumnName)
            if (docIdIndex != -1) {
                val docID = if (curCursor.isNull(docIdIndex)) null else curCursor.getString(docIdIndex)
                if (filterIDs.contains(docID)) continue
                for (column in columnNames) {
                    val index = curCursor.getColumnIndex(column)
                    val data = if (curCursor.isNull(index)) null else curCursor.getString(index)
                    val dataStr = data ?: ""
                    if (column == docIdColumnName) {
                        row["docID"] = dataStr
                    } else {
                        row[column] = dataStr
                    }
                }
                row["resource"] = resource
                rows.add(row)
            } else {
                continue
            }
        }
        // Rewound so later readers of the same cursor start from the top.
        curCursor.moveToPosition(-1)
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "return origin data:" + rows.size)
        }
        if (filterListener != null) {
            val filterRows = filterListener.onFilterList(filterParam, rows)
            // An empty list, whether from the listener or without one, is returned as null.
            return if (filterRows.isNotEmpty()) filterRows else null
        }
        return if (rows.isEmpty()) null else rows
    }

    companion object {
        private const val TAG = "TransCursor"
    }

    /**
     * Closes this matrix first, then cancels the async task and closes the cached and source
     * cursors; unless setCachedCursor replaced it, the cached cursor is the source cursor itself.
     */
    fun release() {
        close()
        asyncCursor?.cancel()
        cachedCursor?.close()
        sourceCursor?.close()
    }
}
