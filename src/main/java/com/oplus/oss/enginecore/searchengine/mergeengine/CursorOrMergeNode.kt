/*
 * Unions the posting cursors of the two child nodes by document ID into a new ChunkMergedInvList.
 * mergeNodes walks both cursors in step, always taking the smaller current docId. It hands each
 * docId to mergeChunkPair, which collects the bitmap rows of whichever sides hold that document,
 * scores it when a scorer exists and appends it. If one input is null, the other cursor is
 * returned unchanged as the result.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.base.ResultCursor
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy
import com.oplus.oss.enginecore.searchengine.scorer.ScoreChunkInfo
import com.oplus.oss.enginecore.storageengine.item.ChunkRawInvList

/**
 * 按文档ID求左右两个倒排表的并集
 */
class CursorOrMergeNode(
    left: MergeTreeNode<ResultCursor>?,
    right: MergeTreeNode<ResultCursor>?,
    parent: MergeTreeNode<ResultCursor>?,
    searchContext: SearchContext,
    strategy: AbstractInvRecallStrategy
) : OrMergeNode<ResultCursor>(left, right, parent, searchContext, strategy) {
    private var chunkInfo: MergedChunkInfo? = null
    private var leftScorer: ScoreChunkInfo? = null
    private var rightScorer: ScoreChunkInfo? = null

    /**
     * When a child cursor is null, result becomes the other cursor itself, so this can be true
     * even though merged output is a ChunkMergedInvList.
     */
    override fun isStored(): Boolean {
        return result is ChunkRawInvList
    }

    fun mergeChunkPair(merged: ChunkMergedInvList, leftCursor: ResultCursor, rightCursor: ResultCursor, docId: Int, leftDoc: Int, rightDoc: Int) {
        val leftInfo = leftCursor.getValueProvider()
        val rightInfo = rightCursor.getValueProvider()
        chunkInfo?.docId = docId
        // On a tie the offset comes from the right side.
        chunkInfo?.byteOffset = when {
            leftDoc < rightDoc -> leftInfo!!.getIndex()
            else -> rightInfo!!.getIndex() // i1 >= i2
        }
        var leftBytes: ByteArray? = null
        var rightBytes: ByteArray? = null
        var leftIndex = 0
        var rightIndex = 0
        // Only a side whose current docId equals docId contributes bits. The other side passes
        // null, so appendChunk copies just one row.
        if (docId == leftDoc) {
            leftBytes = left.encodedBytes
            if (leftBytes == null) {
                leftBytes = (leftCursor as ChunkMergedInvList).bytes
                leftIndex = (leftInfo as MergedChunkInfo).rowIndex
            }
        }
        if (docId == rightDoc) {
            rightBytes = right.encodedBytes
            if (rightBytes == null) {
                rightBytes = (rightCursor as ChunkMergedInvList).bytes
                rightIndex = (rightInfo as MergedChunkInfo).rowIndex
            }
        }
        if (hasScorer()) {
            leftScorer?.setIdRange(leftBytes, leftIndex, bitWidth!!)
            leftScorer?.inner = leftInfo
            leftScorer?.docId = leftInfo?.getIndex() ?: 0

            rightScorer?.setIdRange(rightBytes, rightIndex, bitWidth!!)
            rightScorer?.inner = rightInfo
            rightScorer?.docId = rightInfo?.getIndex() ?: 0
            // A document on both sides is scored as a pair; a document on a single side is scored
            // with that side alone.
            val scoreDuringMerge = when {
                leftDoc == rightDoc -> scorer!!.scoreDuringMerge(leftScorer, rightScorer)
                docId == leftDoc -> scorer!!.scoreSingleDoc(leftScorer)
                else -> scorer!!.scoreSingleDoc(rightScorer)
            }
            chunkInfo?.score = scoreDuringMerge
        }
        merged.appendChunk(chunkInfo!!, leftBytes, leftIndex, rightBytes, rightIndex)
    }

    override fun mergeNodes(leftCursor: ResultCursor?, rightCursor: ResultCursor?): ResultCursor? {
        val merged: ResultCursor?
        if (leftCursor == null) {
            result = rightCursor
            if (DmpLog.isApkInDebug()) {
                DmpLog.info("AbstractMergeTreeNode", "left is null")
            }
            return result
        }
        if (rightCursor == null) {
            result = leftCursor
            if (DmpLog.isApkInDebug()) {
                DmpLog.info("AbstractMergeTreeNode", "right is null")
            }
            return result
        }
        leftCursor.moveToFirst()
        rightCursor.moveToFirst()
        val mergedList = ChunkMergedInvList(length(), bitWidth!!, hasScorer())
        chunkInfo = MergedChunkInfo()
        leftScorer = ScoreChunkInfo()
        rightScorer = ScoreChunkInfo()
        var leftDoc = leftCursor.getPosition()
        var rightDoc = rightCursor.getPosition()
        // An exhausted cursor reports Int.MAX_VALUE, so minOf keeps taking the other side until
        // both are done. With left [2,5] and right [3,5]: 2 is appended from the left only, 3 from
        // the right only, then 5 from both.
        while (Int.MAX_VALUE != leftDoc || Int.MAX_VALUE != rightDoc) {
            val minDoc = minOf(leftDoc, rightDoc)
            mergeChunkPair(mergedList, leftCursor, rightCursor, minDoc, leftDoc, rightDoc)
            // When both sides equal minDoc, both advance, so a shared docId is appended once.
            if (minDoc == leftDoc)
                leftDoc = leftCursor.getCount()
            if (minDoc == rightDoc)
                rightDoc = rightCursor.getCount()
        }
        merged = if (mergedList.getLength() <= 0)
            null
        else
            mergedList
        result = merged
        return merged
    }
}
