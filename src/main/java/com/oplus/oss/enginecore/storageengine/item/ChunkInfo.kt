/*
 * Holds one posting of a term: a chunk ID, a term frequency and a term sum, exposed to ranking
 * through RankedValue and serialised by encode. A chunk ID of -1 marks the object invalid, and
 * ChunkRawInvList relies on this to tell a cached posting from one not yet decoded.
 */
package com.oplus.oss.enginecore.storageengine.item

import com.oplus.oss.enginecore.base.RankedValue
import com.oplus.oss.enginecore.storageengine.utils.VarIntCodec

class ChunkInfo(@JvmField var chunkID: Int, @JvmField var termFeq: Int, private var termSum: Int) : RankedValue {

    /**
     * Rank is termFeq, size is the chunk ID and index is termSum, so callers of getSize receive a
     * chunk ID.
     */
    override fun getRank(): Int {
        return termFeq
    }

    override fun getSize(): Int {
        return chunkID
    }

    override fun getIndex(): Int {
        return termSum
    }

    fun invalidate() {
        chunkID = -1
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is ChunkInfo -> false
            else -> other.chunkID == chunkID && other.termFeq == termFeq && other.termSum == termSum
        }
    }

    fun isValid(): Boolean = chunkID > -1

    operator fun set(chunkId: Int, termFreq: Int, termSum: Int) {
        this.chunkID = chunkId
        this.termFeq = termFreq
        this.termSum = termSum
    }

    fun setTermSum(termSum: Int) {
        this.termSum = termSum
    }

    override fun hashCode(): Int {
        return chunkID * 31 * 31 + termFeq * 31 + termSum
    }

    /**
     * Writes the ID as a gap from prevChunkId, then the frequency and the sum. Each write returns
     * the next free offset, so the last one is the length to trim the 15-byte buffer to; chunk 120
     * after chunk 100 stores a gap of 20.
     */
    fun encode(prevChunkId: Int): ByteArray {
        var position = 0
        val bytes = ByteArray(15)
        position = VarIntCodec.writeVarInt(chunkID - prevChunkId, bytes, position)
        position = VarIntCodec.writeVarInt(termFeq, bytes, position)
        VarIntCodec.writeVarInt(termSum, bytes, position).let { vlen ->
            return if (vlen < bytes.size) bytes.copyOf(vlen) else bytes
        }
    }

    override fun toString(): String {
        return "ChunkInfo(chunkID=$chunkID, termFeq=$termFeq, termSum=$termSum)"
    }


}
