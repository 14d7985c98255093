/*
 * Runs text review over chunk values or document fields for one resource and stores a pass or fail
 * for each in the database. Both review methods walk their inputs and send every non-empty value
 * to the reviewer until one does not pass, collecting one state per chunk or document.
 * updateReviewResults then drops -1 states and writes passes and fails as two batch updates, at
 * chunk or document level.
 */
package com.oplus.oss.enginecore.indexengine

import android.util.Pair
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.query.extractor.TextExtractor
import com.oplus.oss.enginecore.searchengine.query.plugin.TextReviewClient
import com.oplus.oss.enginecore.storageengine.DatabaseManager

/**
 * Text review writer
 */
class TextReviewWriter(
    private val mResID: Int,
    private val resource: String
) {
    private val mStorage: DatabaseManager = DatabaseManager.getInstance()

    /**
     * Each pair is read as (doc, chunk), matching the log, and values come from each
     * ChunkOnFieldConfig's processor. A chunk whose values are all empty keeps state 1 and is
     * recorded as passed. Results are keyed by the chunk part alone, so a repeated chunk ID keeps
     * only its last state.
     */
    fun reviewChunks(
        unreviewedChunks: List<Pair<Int, Int>>,
        reviewer: TextReviewClient,
        chunkOns: List<ChunkOnFieldConfig>
    ) {
        val resultMap = LinkedHashMap<Int, Int>()
        val reviewerId = getReviewerId()

        for (chunk in unreviewedChunks) {
            var state = 1

            for (chunkProcessor in chunkOns) {
                val value = chunkProcessor.getGetProcessor().getValue(chunkProcessor, mResID, chunk.first, chunk.second)
                if (value.isEmpty()) {
                    continue
                }
                // Checking stops at the first state other than 1, and that state, whether 0, -1 or
                // another value, becomes the chunk's result.
                state = reviewer.checkTextResult(value, reviewerId)
                if (state != 1) {
                    DmpLog.debug(TAG, "doChunkReview res=$resource doc=${chunk.first} chunk=${chunk.second} not pass")
                    break
                }
            }

            resultMap[chunk.second] = state
        }

        updateReviewResults(resultMap, forDocument = false)
    }

    /**
     * Same loop over the named columns of each document, with the document keyed by its size()
     * value; a document with only empty columns is recorded as passed.
     */
    fun reviewDocs(
        unreviewedDocs: List<FieldStore>,
        reviewer: TextReviewClient,
        columns: Array<String>,
        indexConfig: IndexConfig
    ) {
        val resultMap = LinkedHashMap<Int, Int>()
        val reviewerId = getReviewerId()

        for (l in unreviewedDocs) {
            var state = 1

            for (col in columns) {
                val value = TextExtractor.getFieldText(col, l, indexConfig, -1)
                if (value.isEmpty()) {
                    continue
                }
                state = reviewer.checkTextResult(value, reviewerId)
                if (state != 1) {
                    DmpLog.debug(TAG, "doDocReview res=$resource doc=${l.size()} not pass")
                    break
                }
            }

            resultMap[l.size()] = state
        }

        updateReviewResults(resultMap, forDocument = true)
    }

    private fun getReviewerId(): String {
        return REVIEWER_ID
    }

    // review state: 1 pass, 0 fail; -1 results are not written
    private fun updateReviewResults(resultMap: Map<Int, Int>, forDocument: Boolean) {
        val resultMap1 = LinkedHashMap<Int, Int>()
        for (entry in resultMap) {
            if (entry.value != -1) {
                resultMap1[entry.key] = entry.value
            }
        }

        // Nothing to write when the input was empty or every state was -1.
        if (resultMap1.isEmpty()) {
            return
        }

        val passList = ArrayList<String>()
        val failList = ArrayList<String>()

        // Example: {5:1, 6:0, 7:-1, 8:2} gives pass ["5"] and fail ["6"]; 7 was filtered above and
        // 8 matches neither branch, so neither is written.
        for (entry in resultMap1) {
            when (entry.value) {
                1 -> passList.add(entry.key.toString())
                0 -> failList.add(entry.key.toString())
            }
        }

        DmpLog.info(
            TAG,
            "updateReviewResults res=$resource docLevel=$forDocument pass=${passList.size} fail=${failList.size}"
        )

        if (passList.isNotEmpty()) {
            mStorage.updateReviewResults(mResID, forDocument, passList, 1)
        }
        if (failList.isNotEmpty()) {
            mStorage.updateReviewResults(mResID, forDocument, failList, 0)
        }
    }

    companion object {
        private const val TAG = "TextReviewWriter"
        private const val REVIEWER_ID = "REVIEWER_ID_PLACEHOLDER"
    }
}
