/*
 * Intersects the posting cursors of the left and right child nodes by document ID and writes each
 * common document into a new ChunkMergedInvList. mergeNodes drives both cursors forward, seeking
 * the lagging one with getFieldAt and stepping with getCount, and calls mergeChunks for each
 * match. mergeChunks takes each side's bitmap row, from the child's encodedBytes or from the
 * child's own merged list. It scores the pair when a scorer exists and appends the combined row.
 * The chunkInfo and both scorer holders are recreated at the start of each mergeNodes run and
 * reused for every appended row.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.base.ResultCursor
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy
import com.oplus.oss.enginecore.searchengine.scorer.ScoreChunkInfo
import com.oplus.oss.enginecore.storageengine.item.ChunkRawInvList

/**
 * 按文档ID求左右两个倒排表的交集
 */
class CursorAndMergeNode (
    left: MergeTreeNode<ResultCursor>?,
    right: MergeTreeNode<ResultCursor>?,
    parent: MergeTreeNode<ResultCursor>?,
    searchContext: SearchContext,
    strategy: AbstractInvRecallStrategy
) : AndMergeNode<ResultCursor>(left, right, parent, searchContext, strategy) {
    private var chunkInfo: MergedChunkInfo? = null
    private var leftScorer: ScoreChunkInfo? = null
    private var rightScorer: ScoreChunkInfo? = null

    /**
     * True only when the stored result is a raw posting list. The lists this node builds are
     * ChunkMergedInvList, so after a successful merge it is false.
     */
    override fun isStored(): Boolean {
        return result is ChunkRawInvList
    }

    /**
     * 合并两个比特序列
     *
     * 如果左右节点没有比特序列，则使用合并后倒排表中的比特序列
     */
    open fun mergeChunks(merged: ChunkMergedInvList, leftCursor: ResultCursor, rightCursor: ResultCursor, docId: Int) {
        val leftInfo = leftCursor.getValueProvider()
        val rightInfo = rightCursor.getValueProvider()

        chunkInfo?.docId = docId
        // The output row's byte offset always comes from the left side's current value.
        chunkInfo?.byteOffset = leftInfo!!.getIndex()

        // A null encodedBytes means the child is itself a merged node, so its bitmap row is read
        // from the cursor's own ChunkMergedInvList at its rowIndex. Any other cursor type fails the
        // cast.
        var leftBytes = left!!.encodedBytes
        var rightBytes = right!!.encodedBytes
        var leftIndex = 0
        var rightIndex = 0

        if (leftBytes == null) {
            leftBytes = (leftCursor as ChunkMergedInvList).bytes
            leftIndex = (leftInfo as MergedChunkInfo).rowIndex
        }

        if (rightBytes == null) {
            rightBytes = (rightCursor as ChunkMergedInvList).bytes
            rightIndex = (rightInfo as MergedChunkInfo).rowIndex
        }

        // Each scorer holder is pointed at its side's bitmap row and value, and the pair's
        // combined score becomes the row's score. Without a scorer the list is built with no score
        // array, so no score is kept.
        if (hasScorer()) {
            leftScorer?.setIdRange(leftBytes, leftIndex, bitWidth)
            leftScorer?.inner = leftInfo
            leftScorer?.docId = chunkInfo!!.byteOffset

            rightScorer?.setIdRange(rightBytes, rightIndex, bitWidth)
            rightScorer?.inner = rightInfo
            rightScorer?.docId = chunkInfo!!.byteOffset
            val scoreDuringMerge = scorer.scoreDuringMerge(leftScorer, rightScorer)
            chunkInfo?.score = scoreDuringMerge
        }
        merged.appendChunk(chunkInfo!!, leftBytes, leftIndex, rightBytes, rightIndex)
    }

    /**
     * Returns null when either input is null or no docId is shared. With left [1,4,9] and right
     * [4,8,9]: 1 < 4, so left seeks to 4, which matches and is merged. Both then step to 9 and 8,
     * right seeks to 9, which matches. Both next step to Int.MAX_VALUE and the loop ends with rows
     * 4 and 9.
     */
    override fun mergeNodes(leftCursor: ResultCursor?, rightCursor: ResultCursor?): ResultCursor? {
        var merged: ResultCursor? = null
        if (leftCursor == null || rightCursor == null) {
            DmpLog.info("AbstractMergeTreeNode", "and merge left or right list is null")
            return null
        }
        leftCursor.moveToFirst()
        rightCursor.moveToFirst()
        var mergedList = ChunkMergedInvList(length(), bitWidth!!, hasScorer())
        chunkInfo = MergedChunkInfo()
        leftScorer = ScoreChunkInfo()
        rightScorer = ScoreChunkInfo()
        var leftDoc = leftCursor.getPosition()
        var rightDoc = rightCursor.getPosition()
        while (Int.MAX_VALUE != leftDoc && Int.MAX_VALUE != rightDoc) {
            if (leftDoc < rightDoc) {
                // A -1 means the left side has no docId at or above rightDoc, so no further match
                // is possible.
                leftDoc = leftCursor.getFieldAt(rightDoc)
                if (-1 == leftDoc) {
                    break
                }
                // The left cursor landed past rightDoc, so the right side steps once and the
                // comparison repeats.
                if (leftDoc != rightDoc) {
                    rightDoc = rightCursor.getCount()
                    continue
                }
            } else if (leftDoc > rightDoc) {
                rightDoc = rightCursor.getFieldAt(leftDoc)
                if (-1 == rightDoc) {
                    break
                }
                if (rightDoc != leftDoc) {
                    leftDoc = leftCursor.getCount()
                    continue
                }
            }
            mergeChunks(mergedList, leftCursor, rightCursor, leftDoc)
            leftDoc = leftCursor.getCount()
            rightDoc = rightCursor.getCount()
        }
        merged = if (mergedList.getLength() > 0) mergedList else null
        result = merged
        return merged
    }

}
