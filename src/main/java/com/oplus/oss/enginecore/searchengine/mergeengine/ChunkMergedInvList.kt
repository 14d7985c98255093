/*
 * Holds the output of merging two posting cursors as parallel, row-aligned arrays and lets it be
 * read back as a ResultCursor. Merge nodes call appendChunk once per output document, in ascending
 * docId order. Row k then owns docIds[k], chunkLengths[k], the optional scores[k] and the byteSize
 * bytes starting at k*byteSize in bitmaps. Readers call moveToFirst, then step with getCount or
 * seek with getFieldAt. They read the current row through getValueProvider or the whole list
 * through fetchResults.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.base.RankedValue
import com.oplus.oss.enginecore.base.ResultCursor
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList

/**
 * 合并后的倒排表，保存文档ID、比特序列和分数
 */
class ChunkMergedInvList(
    maxLength: Int,
    private val byteSize: Int,
    needScore: Boolean
) : ResultCursor {
    private var size: Int
    private var chunkInfo: MergedChunkInfo
    private var docIds: IntArray
    /**
     * Current row. It is -1 before moveToFirst and equals size once stepping or seeking runs past
     * the end.
     */
    private var cursor: Int
    private var bitmaps: ByteArray
    private var chunkLengths: IntArray
    private var scores: DoubleArray? = null

    init {
        size = 0
        cursor = -1
        chunkInfo = MergedChunkInfo()
        docIds = IntArray(maxLength)
        // Every row takes byteSize bytes, and all arrays hold maxLength rows, so appending beyond
        // maxLength rows throws ArrayIndexOutOfBoundsException.
        bitmaps = ByteArray(byteSize * maxLength)
        chunkLengths = IntArray(maxLength)
        if (needScore)
            scores = DoubleArray(maxLength)
    }

    /**
     * Advances one row and returns the new docId. It returns -1 for an empty list and
     * Int.MAX_VALUE once past the end; the merge loops use it as their step.
     */
    override fun getCount(): Int {
        if (size == 0)
            return -1
        if (!moveToNext())
            return Int.MAX_VALUE
        return getPosition()
    }

    override fun fetchResults(mergeTree: MergeTree<ResultList>): ResultList? {
        return ResultList.createFromRaw(size, docIds, bitmaps, byteSize).withScores(scores)
    }

    override fun getLabel(): String? {
        return null
    }

    /**
     * The same chunkInfo object is refilled on each call, so a caller must read it before calling
     * again. rowIndex lets a parent merge find this row's bitmap in bytes.
     */
    override fun getValueProvider(): RankedValue? {
        if (cursor >= size || size == 0 || cursor < 0)
            return null
        chunkInfo.docId = docIds[cursor]
        chunkInfo.rowIndex = cursor
        chunkInfo.byteOffset = chunkLengths[cursor]
        if (scores != null)
            chunkInfo.score = scores!![cursor]
        else
            chunkInfo.score = 0.0
        return chunkInfo
    }

    override fun getPosition(): Int {
        if (cursor < 0 || size == 0) {
            return -1
        }
        return if (cursor >= size) {
            Int.MAX_VALUE
        } else{
            docIds[cursor]
        }
    }

    override fun getField(): Short {
        return 0
    }

    override fun getLength(): Int {
        return size
    }

    /**
     * Seeks forward to the first docId not below i, searching only from the current row, so the
     * cursor never moves back; docIds must be ascending. With docIds [3,7,12], cursor 0 and i = 8,
     * the search ends at l = 2, so cursor becomes 2 and 12 is returned. When no such value exists,
     * the cursor is parked at size and -1 is returned.
     */
    override fun getFieldAt(i: Int): Int {
        var l = maxOf(cursor, 0)
        var r = this.size - 1
        while (l <= r) {
            val mid = l + (r - l) / 2
            val value = docIds[mid]
            if (value > i) {
                r = mid - 1
            } else if (value < i) {
                l = mid + 1
            } else {
                cursor = mid
                return value
            }
        }
        if (l < this.size) { // l > r
            val value = docIds[l]
            if (value >= i) { // 如果没有找到，返回距离 i 最近且不小于 i 的值
                cursor = l
                return value
            }
        }
        cursor = this.size
        return -1
    }

    /**
     * 添加倒排列表或倒排表索引
     */
    open fun appendChunk(mergedChunkInfo: MergedChunkInfo, leftBytes: ByteArray?, leftIndex: Int, rightBytes: ByteArray?, rightIndex: Int) {
        docIds[size] = mergedChunkInfo.getSize()
        chunkLengths[size] = mergedChunkInfo.byteOffset
        // The row starts zeroed, so OR-ing copies the bytes of a single given side and unions them
        // when both sides are given.
        for (j in 0..<byteSize) {
            if (leftBytes != null) {
                bitmaps[size * byteSize + j] = (bitmaps[size * byteSize + j].toInt() or leftBytes[leftIndex * byteSize + j].toInt()).toByte()
            }
            if (rightBytes != null)
                bitmaps[size * byteSize + j] = (bitmaps[size * byteSize + j].toInt() or rightBytes[rightIndex * byteSize + j].toInt()).toByte()
        }
        scores?.set(size, mergedChunkInfo.score)
        size += 1
    }

    val bytes: ByteArray
        get() = bitmaps

    override fun moveToFirst(): Boolean {
        if (size == 0) {
            return false
        }
        cursor = 0
        return true
    }

    open fun moveToNext(): Boolean {
        cursor++
        return cursor < size
    }

}
