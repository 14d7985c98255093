/*
 * Keeps one term's postings in memory as ChunkInfo objects with strictly increasing chunk IDs and
 * serves them as a ResultCursor. cursor runs from -1 (not started) to chunks.size (exhausted), and
 * getPosition reports these ends as -1 and Int.MAX_VALUE.
 */
package com.oplus.oss.enginecore.storageengine.item

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.base.RankedValue
import com.oplus.oss.enginecore.base.ResultCursor
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.mergeengine.MergeTree

class TermInvList(@JvmField val term: String, @JvmField val field: Short) : ResultCursor {
    private val chunks = mutableListOf<ChunkInfo>()
    @JvmField
    var cursor = -1

    /**
     * Advances before reading, so it returns the next chunk's ID. An empty list returns -1, and a
     * list run past its end returns Int.MAX_VALUE.
     */
    override fun getCount(): Int {
        if (!moveToNext()) {
            return if (-1 == cursor) -1 else Int.MAX_VALUE
        }
        return chunks[cursor].chunkID
    }

    override fun fetchResults(mergeTree: MergeTree<ResultList>): ResultList? {
        return null
    }

    override fun getValueProvider(): RankedValue? {
        return if (-1 == cursor || chunks.isEmpty() || cursor >= chunks.size) null else chunks[cursor]
    }

    override fun getPosition(): Int {
        return when {
            cursor == -1 -> -1
            cursor >= chunks.size -> Int.MAX_VALUE
            else -> chunks[cursor].chunkID
        }
    }

    override fun getField(): Short = field

    override fun getLength(): Int = chunks.size

    /**
     * Looks ahead without moving the cursor: with IDs 3, 8 and 12, cursor 0 and skip 5, it returns
     * 8.
     */
    override fun getFieldAt(skip: Int): Int {
        for (i in (cursor + 1) until chunks.size) {
            val chunkId = chunks[i].chunkID
            if (chunkId >= skip) return chunkId
        }
        return -1
    }

    override fun getLabel(): String = term

    /**
     * Rejects and logs any chunk whose ID is not above the last one; appending 7 after 7 returns
     * false.
     */
    fun appendChunk(chunkInfo: ChunkInfo): Boolean {
        if (chunks.size > 0) {
            val maxChunkId = chunks[chunks.size - 1].chunkID
            if (maxChunkId >= chunkInfo.chunkID) {
                DmpLog.error("ChunkInvList", "append, max chunkID:$maxChunkId,input chunkID:${chunkInfo.chunkID}")
                return false
            }
        }
        chunks.add(chunkInfo)
        return true
    }

    fun lastChunkId(): Int {
        if (chunks.isEmpty()) {
            return -1
        }
        return chunks[chunks.size - 1].chunkID
    }

    override fun moveToFirst(): Boolean {
        if (chunks.isEmpty()) {
            return false
        }
        cursor = 0
        return true
    }

    /**
     * Stops at chunks.size, so after the last chunk the cursor equals the size instead of growing
     * further.
     */
    fun moveToNext(): Boolean {
        if (chunks.isEmpty() || cursor >= chunks.size) {
            return false
        }
        cursor += 1
        return cursor < chunks.size
    }

    override fun toString(): String {
        return "[term: ${DmpLog.sanitize(term)},chunkFreq: ${chunks.size}, invList:$chunks]"
    }
}
