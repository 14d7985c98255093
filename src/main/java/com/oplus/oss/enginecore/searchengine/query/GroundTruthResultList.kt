/*
 * Selects a capped set of documents, and for most resources their chunks, from a list of doc ids
 * for one resource, and records each pick as a CombineDocInfo. All selection happens in init.
 * Resources in WhiteListConfig.defaultAllowedResources take the first leftItems docs. Other
 * resources look up their chunks, add the docs with the most chunks first, each followed by its
 * chunks, and add docs without chunks last; every entry uses up one unit of leftItems.
 * isInfoSelected then checks candidate infos against these picks.
 */
package com.oplus.oss.enginecore.searchengine.query

import com.oplus.oss.bussiness.WhiteListConfig
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter

internal class GroundTruthResultList(
    private val resource: String,
    private val resId: Int,
    private val docList: List<Int>,
    private var leftItems: Int
) {

    val docInfos: MutableList<CombineDocInfo> = ArrayList()
    /**
     * For chunk entries, docId holds the chunk id and sortRank holds the id of the document that
     * owns it.
     */
    val chunkInfos: MutableList<CombineDocInfo> = ArrayList()
    val selectedDocIds: MutableList<Int> = ArrayList()
    /**
     * Holds (docId, chunkId) pairs in step with chunkInfos; isInfoSelected and logging read these
     * pairs.
     */
    private val selectedChunks = ArrayList<Pair<Int, Int>>()

    init {
        // Whitelisted resources skip the chunk lookup entirely, so init adds no chunk entries for
        // them.
        if (WhiteListConfig.defaultAllowedResources.contains(resource)) {
            fillFirstDocs()
        } else {
            fillFromChunks()
        }
        DmpLog.debug(TAG, "resource=${resource}, docs=[${selectedDocIds.joinToString()}], " +
                "chunks=[${selectedChunks.joinToString { "${it.first}-${it.second}" }}]")
    }

    /**
     * Performs no duplicate check and does not touch leftItems; fillFromChunks decrements the
     * budget itself.
     */
    fun addChunk(docId: Int, chunkId: Int) {
        chunkInfos.add(CombineDocInfo()
            .withDocId(chunkId)
            .withSortRank(docId) // set source doc id as sortRank
            .withSecondaryRank(resId) // keep original resId in secondaryRank
            .withFlags(512)
        )
        selectedChunks.add(Pair(docId, chunkId))
    }

    fun addDoc(docId: Int) {
        docInfos.add(CombineDocInfo()
            .withDocId(docId)
            .withSecondaryRank(resId) // keep original resId in secondaryRank
            .withFlags(512)
        )
        selectedDocIds.add(docId)
    }

    fun containsDoc(docId: Int): Boolean {
        return selectedDocIds.contains(docId)
    }

    fun isInfoSelected(info: CombineDocInfo): Boolean {
        // A negative sortRank is treated as a plain document entry and matched by its own docId;
        // otherwise sortRank is read as the owning doc id.
        if (info.sortRank < 0) {
            return selectedDocIds.contains(info.docId)
        }
        // For whitelisted resources, any chunk of a selected doc counts; otherwise only the exact
        // (doc, chunk) pair picked in fillFromChunks matches.
        return if (WhiteListConfig.defaultAllowedResources.contains(resource)) {
            selectedDocIds.contains(info.sortRank)
        } else {
            selectedChunks.contains(Pair(info.sortRank, info.docId))
        }
    }

    private fun fillFromChunks() {
        // The loop below reads the first value of each pair as the chunk id and the second as the
        // doc id, following the column order requested here.
        val chunks = ChunkInfoTableAdapter.getColumnPairsByDocIds(
            resId, docList.toIntArray(),
            arrayOf("chunkID", "docID")
        )
        val docChunkMap = mutableMapOf<Int, MutableSet<Int>>()
        for ((chunkId, docId) in chunks) {
            docChunkMap.getOrPut(docId) { mutableSetOf() }.add(chunkId)
        }
        // Docs from docList with no chunk rows are set aside and get only the budget left after
        // all chunked docs.
        val emptyChunkDocs = mutableListOf<Int>()
        for (docId in docList) {
            if (!docChunkMap.containsKey(docId)) {
                DmpLog.debug(TAG, "doc without chunk $docId")
                emptyChunkDocs.add(docId)
            }
        }
        // The sort puts docs with more chunks first, and ties keep map insertion order. Example:
        // with a budget of 5, doc A with 3 chunks and doc B with 2, the picks are A, A's 3 chunks,
        // then B, and B's chunks are cut off.
        for (doc in docChunkMap.toList().sortedWith(SetSizeDescComparator())) {
            if (leftItems <= 0) {
                break
            }
            addDoc(doc.first)
            leftItems--
            for (chunkId in doc.second) {
                if (leftItems <= 0) {
                    break
                }
                addChunk(doc.first, chunkId)
                leftItems--
            }
        }
        for (docId in emptyChunkDocs) {
            if (leftItems <= 0) {
                break
            }
            addDoc(docId)
            leftItems--
        }
    }

    fun fillFirstDocs() {
        // Takes at most leftItems docs in list order, and leftItems itself is left unchanged.
        for (doc in docList.take(leftItems)) {
            addDoc(doc)
        }
    }

    /**
     * Docs and chunks both count, matching how fillFromChunks spends one budget unit per entry.
     */
    fun getItemCount(): Int {
        return docInfos.size + chunkInfos.size
    }

    override fun toString(): String {
        return "docs=[${selectedDocIds.joinToString()}], " +
                "chunks=[${selectedChunks.joinToString { "${it.first}-${it.second}" }}]"
    }

    class SetSizeDescComparator : Comparator<Pair<Int, Set<Int>>> {
        override fun compare(o1: Pair<Int, Set<Int>>, o2: Pair<Int, Set<Int>>): Int {
            // Larger sets sort first, and sets of equal size compare as 0.
            return o2.second.size.compareTo(o1.second.size)
        }
    }

    companion object {
        private const val TAG = "GroundTruthResultList"
    }

}
