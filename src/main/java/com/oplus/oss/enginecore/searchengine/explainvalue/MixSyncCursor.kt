/*
 * Builds an in-memory MatrixCursor with one row per entry of a combined result list. Nothing is
 * filled at construction, so initCursor must be called. It walks the list and, for each entry,
 * fills field columns either from the document's stored metadata or from chunk-level value
 * processors. It then writes the fixed and optional columns and appends the row. Every write finds
 * its column index through a map built once from the requested columns, so a required column that
 * is missing aborts assembly with an AssembleCursorException.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import android.database.MatrixCursor
import android.util.SparseArray
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.enginecore.exception.AssembleCursorException
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter

/**
 * 查询结果组织为cursor
 *
 * @constructor
 * 参数
 *
 * @param searchContext 检索参数上下文
 * @param resultList 排序结果列表
 * @param columns 查询字段
 */
internal class MixSyncCursor(
    val searchContext: SearchContext,
    private val resultList: CombinedResultList?,
    val columns: Array<String>
) :
    MatrixCursor(columns, resultList?.size ?: 0) {

    /**
     * Index id of the request, used for every config, metadata and chunk lookup made while filling
     * rows.
     */
    private val resID: Int = searchContext.syntaxRequest.indexID

    private val columnMap: MutableMap<String, Int> = mutableMapOf()

    /**
     * Maps each requested column name to its position; if a name appears twice, the later index
     * wins.
     */
    init {
        columns.forEachIndexed { index, s ->
            columnMap[s] = index
        }
    }


    /**
     * 将结果填充到Cursor的window中
     *
     */
    private fun fillCursor() {
        if (resultList == null) {
            return
        }
        for (docInfo in resultList) {
            val resID : Int
            val docID: Int
            val sortRank: Int
            val flags = docInfo.flags
            //初始化行
            val rowValues = Array<Any?>(columnMap.size) { Unit }

            // A negative sortRank selects document-level filling from stored metadata and marks
            // the row with -1, so putCustomColumns skips the chunk columns; any other value takes
            // the chunk-level path.
            if (docInfo.sortRank < 0) {
                resID = this.resID
                docID = docInfo.docId
                sortRank = -1
                putDocColumns(resID, docInfo.docId, rowValues)
            } else {
                resID = this.resID
                sortRank = docInfo.docId
                docID = docInfo.sortRank
                putChunkColumns(resID, sortRank, docID, rowValues)
            }

            putCustomColumns(docID, sortRank, resID, flags, rowValues, docInfo)

            addRow(rowValues)
        }

    }

    private fun getColumnNum(column: String) : Int{
        // Throws AssembleCursorException with code 31 when the name is not among the requested
        // columns.
        return columnMap[column] ?: throw AssembleCursorException("no column :[$column]", 31)
    }

    private fun putChunkColumns(resID: Int, docID: Int, chunkID: Int, columns: Array<Any?>): Boolean {
        val chunkConfig = ConfigManager.getInstance().getChunkconfig(resID)
        // Only non-document-level search configs apply here; sources without a chunk-on field
        // config are skipped, and finding none returns false without writing, though the caller
        // still adds the row.
        val configs = chunkConfig?.searchOnConfigs?.filter { !it.isDocLevel() }
        if (configs == null) {
            DmpLog.error(TAG, "put data to window fail! no docLevel configs")
            return false
        }

        val onChunkConfigs = mutableListOf<ChunkOnFieldConfig>()
        configs.forEach {
            val conf = chunkConfig.getChunkOnFieldConfig(it.source) ?: return@forEach
            onChunkConfigs.add(conf)
        }

        if (onChunkConfigs.isEmpty()) {
            DmpLog.error(TAG, "put data to window fail! no chunkOn configs")

            return false
        }

        for (chunkConfig in onChunkConfigs) {
            val value = chunkConfig.getGetProcessor().getValue(chunkConfig, resID, chunkID, docID)
            columns[getColumnNum(chunkConfig.fieldName)] = value
        }
        return true
    }



    private fun putCustomColumns(
        docID: Int,
        chunkID: Int,
        resID: Int,
        sourceType: Int,
        values: Array<Any?>,
        docInfo: CombineDocInfo
    ) {
        val resource = ConfigManager.getInstance().getResource(resID)

        // 固定列：docID, textReviewResult, resource
        values[getColumnNum("docID")]= docID
        values[getColumnNum("textReviewResult")] = -1
        // getResource must return a non-null value for resID, or the !! throws.
        values[getColumnNum("resource")] = resource!!
        values[getColumnNum("sourceType")] = sourceType

        // -1 is the marker used for document-level rows; for chunk rows, assetID falls back to an
        // empty string when no chunk record is found.
        if (chunkID != -1) {
            values[getColumnNum("chunkID")] = chunkID
            //set chunk info(assetID)
            val chunkItem = ChunkInfoTableAdapter.getChunkById(resID, chunkID)
            values[getColumnNum("assetID")] = chunkItem?.assetId ?: ""
        }
        // 动态列：recallTypeStr, extends, recallType
        val needRecallStr =
            (!docInfo.recallTypeStr.isNullOrEmpty() && columnMap.containsKey("recallTypeStr"))
        if (needRecallStr) {
            values[getColumnNum("score")] = docInfo.score
            values[getColumnNum("recallTypeStr")] = docInfo.recallTypeStr
        }
        if (docInfo.objectValues != null) {
            values[getColumnNum("extends")] = docInfo.objectValues ?: SparseArray<Any>()
        }
        // When the request asks for recall types, a recallType column must exist, or getColumnNum
        // throws.
        if (searchContext.syntaxRequest.needRecallType()) {
            values[getColumnNum("recallType")] = docInfo.fieldFlags
        }
    }

    /**
     * 按DOCID查询到结果，填充Cursor
     *
     * @param resID 检索库ID
     * @param docID 文档ID
     * @param values 行数据
     *
     */
    private fun putDocColumns(resID: Int, docID: Int, values: Array<Any?>  ) : Boolean {
        val chunkConfig = ConfigManager.getInstance().getChunkconfig(resID)
        // The record is fetched by offset using docID; a missing record is the one case here that
        // throws instead of returning false.
        val metadata = DatabaseManager.getInstance().getMetaRecordByOffset(resID, docID)
        if (metadata == null) {
            val errorMessage = "the metaData is null in resultList, docID is $docID"
            DmpLog.error(TAG, errorMessage)
            throw AssembleCursorException(errorMessage, 31)
        }

        val configs = chunkConfig?.searchOnConfigs?.filter { it.isDocLevel() }
        if (configs == null) {
            DmpLog.error(TAG, "put data to window fail! no docLevel configs")
            return false
        }

        val onChunkConfigs = mutableListOf<ChunkOnFieldConfig>()
        configs.forEach {
            val conf = chunkConfig.getChunkOnFieldConfig(it.source) ?: return@forEach
            onChunkConfigs.add(conf)
        }

        if (onChunkConfigs.isEmpty()) {
            DmpLog.error(TAG, "put data to window fail! no chunkOn configs")
            return false
        }

        val indexConfig = ConfigManager.getInstance().getIndexConfig(resID)
        for (onChunkConfig in onChunkConfigs) {
            // Each source is mapped to its stored field id through the index config; fields absent
            // from the record are skipped and keep their placeholder.
            val value = metadata.getFieldValue(indexConfig.getStoreFieldId(onChunkConfig.source).toShort())
                ?: continue
            values[getColumnNum(onChunkConfig.fieldName)] = value
        }
        return true
    }

    /**
     * Call once after construction, before the cursor is read; each further call appends every row
     * again.
     */
    fun initCursor() {
        fillCursor()
    }

}

private const val TAG = "MixAssembleSyncCursor"
