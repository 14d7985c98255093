/*
 * Reads one term's chunk postings from byte sections loaded on demand through
 * ChunkInvListTableAdapter. Each posting is three varints: the chunk ID as a gap from the previous
 * ID, then frequency and sum. bytePos, chunkBaseId, skipType and currentChunk record where the
 * reader stands, so a posting is decoded lazily and at most once. reset installs a section's
 * bytes; moveToNext advances, getValueProvider and getPosition read the current posting, and
 * fetchResults drains the postings into a ResultList.
 */
package com.oplus.oss.enginecore.storageengine.item

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.base.RankedValue
import com.oplus.oss.enginecore.base.ResultCursor
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.mergeengine.MergeTree
import com.oplus.oss.enginecore.searchengine.scorer.ScoreChunkInfo
import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInvListTableAdapter
import com.oplus.oss.enginecore.storageengine.utils.VarIntCodec

open class ChunkRawInvList(
    @JvmField val resID: Int,
    @JvmField val term: String,
    @JvmField val field: Short,
    private val chunkFeq: Int,
    section: ByteArray?,
    @JvmField var invList: ByteArray? = null
) : ResultCursor {

    /**
     * chunkCursor counts postings read in the current section, with the first posting counted as
     * 1.
     */
    private var sectionIndex = 0
    private var chunkCursor = 0

    @JvmField
    var sections: MutableList<InvListSection> = InvListSection.parse(section)
    /**
     * currentChunk caches the decoded posting at bytePos. bytePos is -1 before loading and after
     * exhaustion. chunkBaseId is the ID the next gap is added to, and skipType caches the current
     * gap, with -1 meaning unread.
     */
    private var currentChunk = ChunkInfo(-1, -1, 0)
    private var bytePos: Int = -1
    private var chunkBaseId: Int = -1
    private var skipType: Int = -1

    /**
     * Advances first, so it returns the next posting's ID. On failure it returns Int.MAX_VALUE
     * once sectionIndex has passed 0, and -1 otherwise.
     */
    override fun getCount(): Int {
        if (!moveToNext()) {
            return if (sectionIndex > 0) Int.MAX_VALUE else -1
        }
        return getPosition()
    }

    override fun fetchResults(mergeTree: MergeTree<ResultList>): ResultList? {
        if (getLength() == 0) {
            DmpLog.info("ChunkRawInvList", "invList length is 0.")
            return null
        }
        if (!moveToFirst()) {
            DmpLog.error("ChunkRawInvList", "invList move to first fail.")
            return null
        }
        var rankedNode: RankedValue? = getValueProvider()
        // The arrays are sized by chunkFeq, the same count moveToNext checks to end the walk.
        val validLen = getLength()
        val encodingBytes = mergeTree.resultSet!!.encodedBytes
        val rowIds = IntArray(validLen)
        val bytesPerDoc = mergeTree.resultSet!!.bitWidth
        val encodedDocs = ByteArray(validLen * bytesPerDoc)

        var score: DoubleArray? = null
        if (mergeTree.scorer != null) {
            score = DoubleArray(validLen)
        }
        var i = 0
        // One ScoreChunkInfo is reused for all postings, and each score is taken before the next
        // posting overwrites it; its docId is the posting's termSum.
        val tempNode = ScoreChunkInfo()
        while (rankedNode != null) {
            if (score != null) {
                tempNode.setIds(encodingBytes!!)
                tempNode.docId = rankedNode.getIndex()
                tempNode.inner = rankedNode
                score[i] = mergeTree.scorer!!.scoreSingleDoc(tempNode)
            }

            HitTermBitUtils.copyBytesInto(encodingBytes, encodedDocs, i, bytesPerDoc)
            rowIds[i] = rankedNode.getSize()
            rankedNode = nextPosting()
            i += 1
        }

        return ResultList.createFromRaw(validLen, rowIds, encodedDocs, bytesPerDoc).withScores(score)
    }

    override fun getValueProvider(): RankedValue? {
        return when {
            -1 == bytePos -> null
            currentChunk.isValid() -> currentChunk
            else -> {
                // decode the current posting without moving the read position
                val byteIndex = bytePos
                // The stored gap is added to chunkBaseId, so base 100 and gap 7 give chunk 107.
                val position = chunkBaseId + readVarInt()
                val freq = readVarInt()
                val sum = readVarInt()
                bytePos = byteIndex
                currentChunk.set(position, freq, sum)
                currentChunk
            }
        }
    }

    /**
     * Peeks only the gap varint and caches it in skipType, so moveToNext can reuse it instead of
     * decoding it again.
     */
    override fun getPosition(): Int {
        if (-1 == bytePos) {
            return if (sectionIndex > 0) Int.MAX_VALUE else -1
        }
        if (-1 == skipType) {
            skipType = if (currentChunk.isValid()) {
                currentChunk.chunkID - chunkBaseId
            } else {
                VarIntCodec.readVarInt(invList, bytePos)
            }
        }
        return chunkBaseId + skipType
    }

    override fun getField(): Short = field

    override fun getLength(): Int {
        return chunkFeq
    }

    /**
     * Jumps to the section that can hold chunkId, then steps forward to the first posting at or
     * past it. With postings 10, 25 and 40, a chunkId of 20 gives 25; it returns -1 when no such
     * posting remains.
     */
    override fun getFieldAt(chunkId: Int): Int {
        if (-1 == bytePos && !moveToNext()) return -1
        loadSectionFor(chunkId)
        do {
            val cid = getPosition()
            if (cid >= chunkId) return cid
        } while (moveToNext())

        return -1
    }

    override fun getLabel(): String = term
    fun readVarInt(): Int {
        return VarIntCodec.readVarInt(invList, bytePos).also { bytePos += VarIntCodec.varIntSize(it) }
    }

    open fun loadData(): Boolean {
        return ChunkInvListTableAdapter.instance.loadExactInvList(resID, this)
    }

    fun getInvListBytes(): ByteArray? {
        if (invList == null) {
            loadSectionFor(sections[sectionIndex].start)
        }
        return invList
    }

    fun getResId(): Int {
        return resID
    }

    fun getSections(): MutableList<InvListSection> {
        return sections
    }

    /**
     * Past the last section it marks the reader exhausted; otherwise it returns the result of
     * loading the next section by address.
     */
    fun advanceSection(): Boolean {
        sectionIndex += 1
        return if (sectionIndex >= sections.size) {
            bytePos = -1
            false
        } else {
            ChunkInvListTableAdapter.instance.loadInvListByAddress(resID, this, sections[sectionIndex].address)
        }
    }

    /**
     * Scans only forward from the current section and takes the first section whose end is at or
     * past chunkId. A section without an address loads through loadData, and a chunkId past every
     * section gives false.
     */
    fun loadSectionFor(chunkId: Int): Boolean {
        val currentSection = sections[sectionIndex]
        if (chunkId <= currentSection.end && currentSection.start <= chunkId && invList != null) {
            return true
        }

        for (i in sectionIndex until sections.size) {
            val section = sections[i]
            if (chunkId <= section.end) {
                DmpLog.debug("ChunkRawInvList", "loadSection, section:$section")
                sectionIndex = i
                return if (section.hasAddress()) {
                    ChunkInvListTableAdapter.instance.loadInvListByAddress(resID, this, section.address)
                } else {
                    loadData()
                }
            }
        }

        return false
    }

    open fun nextPosting(): RankedValue? {
        if (!moveToNext()) return null;
        return getValueProvider()
    }

    /**
     * Clears the decode caches for the new bytes. Gaps in the first section start from 0, and gaps
     * in a later section start from the previous section's end.
     */
    fun reset(invList: ByteArray?) {
        this.invList = invList
        chunkCursor = 0
        skipType = -1
        currentChunk.invalidate()
        if (null == invList) {
            bytePos = -1
        } else if (-1 != bytePos) {
            bytePos = 0
            chunkCursor += 1
        }
        chunkBaseId = if (0 == sectionIndex) 0 else sections[sectionIndex - 1].end
    }

    override fun moveToFirst(): Boolean {
        if (bytePos == 0 && sectionIndex == 0) return true

        bytePos = 0
        sectionIndex = 0
        return loadData()
    }

    open fun moveToNext(): Boolean {
        if (-1 == bytePos) {
            if (sectionIndex == 0) {
                bytePos = 0
                chunkCursor += 1
                return loadData()
            }
            return false
        }

        // every chunk of the term has been read
        if (chunkCursor + sectionIndex * 50000 >= chunkFeq) {
            bytePos = -1
            sectionIndex += 1
            return false
        }

        // Sets chunkBaseId to the current posting's ID from whichever source already holds it.
        // Reading the gap here consumes it, so getType is false; in the other two cases the gap
        // still has to be skipped.
        val getType = if (-1 != skipType) {
            chunkBaseId += skipType
            skipType = -1
            true
        } else if (!currentChunk.isValid()) {
            chunkBaseId += readVarInt()
            false
        } else {
            chunkBaseId = currentChunk.chunkID
            true
        }

        currentChunk.invalidate()
        if (getType) {
            bytePos = VarIntCodec.skipVarInt(invList, bytePos)
        }

        // Frequency and sum are skipped unread, and reaching the end of the bytes moves on to the
        // next section.
        bytePos = VarIntCodec.skipVarInt(invList, bytePos)
        bytePos = VarIntCodec.skipVarInt(invList, bytePos)
        chunkCursor += 1
        return if (bytePos == invList!!.size) advanceSection() else true
    }

}
