/*
 * Extends the AI search cursor so each bill row also carries values looked up in another resource.
 * At construction, for each ExternalCursorMapping, it reads the internal column from the bills'
 * metadata. It then queries the external resource's metainfo table for the matching ids and keeps
 * each id's fill-in value and review status. addRowData writes those values and merges their
 * review status into the row's, so a failed linked record marks the bill row failed.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.IndexConfig
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.storageengine.adapter.TableAdapter
import com.oplus.oss.enginecore.storageengine.DatabaseManager

/**
 * Extended cursor for the bills resource.
 * Fills in columns from external resources as described by [ExternalCursorMapping].
 */
class BillSyncCursor(
    searchContext: SearchContext,
    resultList: CombinedResultList?,
    columns: Array<String>,
    private val mappings: List<ExternalCursorMapping>?,
): AISearchSyncCursor(searchContext, resultList, columns) {
    /**
     * Entry i belongs to mappings[i], and putExternalColumns relies on that alignment; lookups
     * that miss default to an empty value with review 1.
     */
    private val docId2fillIn: List<Map<Int, Pair<String, Int>>>

    init {
        // Field ids are resolved from this fixed bills index config by name, whatever resID is.
        val config: IndexConfig = ConfigManager.getInstance().getIndexConfig("com.oplus.aimemory#billsDonate_Bills")

        // First pass: one map per mapping, built from bill metadata records filtered to the
        // results' effectiveRank values; records without a string value in internalColumn are
        // skipped.
        val internalColumn2docId2id = mappings?.map { mapping ->
            DatabaseManager.getInstance()
                .getMetaRecordsByFilter(
                    resID, resultList?.map { doc ->
                        doc.effectiveRank
                    }?.toIntArray() ?: intArrayOf(), arrayOf(mapping.internalColumn)
                )
                ?.filterNotNull()
                ?.mapNotNull {
                    (it.getFieldValue(config.getStoreFieldId(mapping.internalColumn).toShort()) as? String)?.let { id ->
                        it.size() to id
                    }
                }
                ?.toMap()
                ?: emptyMap()
        }

        // Second pass reads the same ids, then runs one IN query on the external resource with one
        // placeholder per id. It selects the id and fill-in columns, with COLUMN_SUFFIX appended,
        // plus textReviewResult.
        val associateMemoryId = mappings?.map { mapping ->
            if (resultList != null) {
                DatabaseManager.getInstance().getMetaRecordsByFilter(
                    resID,
                    resultList.map { doc ->
                        doc.effectiveRank
                    }.toIntArray(),
                    arrayOf(mapping.internalColumn)
                )?.filterNotNull()?.mapNotNull {
                    (it.getFieldValue(config.getStoreFieldId(mapping.internalColumn).toShort()) as? String)
                }?.let { ids ->
                    if (ids.isNotEmpty()) {
                        DatabaseManager.getInstance().queryMetaWithFilter(
                            ConfigManager.getInstance().getResourceId(mapping.externalResource),
                            "metainfo",
                            arrayOf(mapping.externalColumn + COLUMN_SUFFIX, mapping.fillInColumn + COLUMN_SUFFIX, "textReviewResult"),
                            "${mapping.externalColumn + COLUMN_SUFFIX} IN (${
                                TableAdapter.buildPlaceholders(
                                    ids.size
                                )
                            })",
                            ids.toTypedArray(),
                            null
                        )
                    } else {
                        null
                    }
                }?.let { cursor ->
                    buildMap<String, Pair<String, Int>> {
                        val idIndex = cursor.getColumnIndex(mapping.externalColumn + COLUMN_SUFFIX)
                        val summaryIndex = cursor.getColumnIndex(mapping.fillInColumn + COLUMN_SUFFIX)
                        val tagIndex = cursor.getColumnIndex("textReviewResult")

                        // If the id or fill-in column is absent the map stays empty; a missing or
                        // null review column gives -1.
                        if (idIndex != -1 && summaryIndex != -1) {
                            while (cursor.moveToNext()) {
                                val id = cursor.getString(idIndex)
                                if (id != null) {
                                    put(id, Pair(cursor.getString(summaryIndex) ?: "",
                                        if(tagIndex != -1 && !cursor.isNull(tagIndex)) { cursor.getInt(tagIndex) } else {-1}))
                                }
                            }
                        }
                        // The query cursor is closed here after reading, and the map keeps only
                        // copied strings and ints.
                        cursor.close()
                    }
                } ?: emptyMap()
            } else {
                emptyMap()
            }
        }

        // zip stops at the shorter list. Each external id is replaced by its (value, review) pair,
        // or ("", 1) when the external query returned nothing for it.
        this.docId2fillIn = internalColumn2docId2id?.zip(associateMemoryId ?: emptyList()).orEmpty().map { (docId2id, id2SummaryTag) ->
            docId2id.mapValues {
                id2SummaryTag[it.value] ?: Pair("", 1)
            }
        }
        DmpLog.debug(TAG, "docId2fillIn [${docId2fillIn.joinToString {
            it.size.toString() }}]" )
    }

    companion object{
        private const val TAG = "BillSyncCursor"
        private const val COLUMN_SUFFIX = "Com"
    }

    /**
     * Returns the row review merged with every mapping's status. Example: row review 1 and linked
     * review 0 give 0, while a linked -1 gives -1.
     */
    private fun putExternalColumns(
        resID: Int,
        rowData: Array<Any>,
        docID :Int,
        textReview :Int
    ): Int {
        var textReviewResult = textReview
        mappings?.forEachIndexed { index, mapping ->
            val summary = docId2fillIn[index].getOrDefault(docID, Pair("", 1))
            rowData[getColumnNum(mapping.columnName)] = summary.first
            textReviewResult = mergeTextReview(textReviewResult, summary.second)
        }
        return textReviewResult
    }

    override fun initCursor(rawCount: Int, passthroughCount: Int) {
        DmpLog.debug(TAG, "initCursor $rawCount $passthroughCount")
        super.initCursor(rawCount, passthroughCount)
    }

    /**
     * Mirrors the base addRowData, but it merges the external review before logging, writing
     * custom columns and counting, and passes docInfo.flags as the sourceType column.
     */
    override fun addRowData(docInfo: CombineDocInfo) {
        val rowData = Array<Any>(columnMap.size){""}
        var docId :Int
        var chunkId :Int
        val assetId = docInfo.flags
        val textReview: Int
        if (docInfo.sortRank < 0) {
            chunkId = -1
            docId = docInfo.docId
            textReview = getTextReview(docId, false)
        } else {
            docId = docInfo.sortRank
            chunkId= docInfo.docId
            textReview = getTextReview(docId, chunkId)
        }
        val statistic = if (docInfo.sortRank < 0) {
            putDocColumns(resID, rowData, docId)
        } else {
            putChunkColumns(resID, rowData, docInfo)
        }
        val textReviewResult = putExternalColumns(resID, rowData, docId, textReview)
        if (textReviewResult == 0) {
            DmpLog.info(TAG, "recall sensitive res=$res doc=$docId chunk=$chunkId")
        }
        putCustomColumns(
            docId = docId,
            chunkId = chunkId,
            resID, assetId, rowData, docInfo, textReviewResult,
        )
        // As in the base class, rows whose doc metadata is missing are dropped and not counted.
        if(statistic) {
            addRow(rowData)
            statistic(textReviewResult)
        }
    }

}
