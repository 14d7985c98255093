package com.oplus.oss.enginecore.storageengine.item

import android.util.SparseArray

class ChunkMetaData(val chunkID: Int, val docID: Int, var assetID: Int? = null) {

    /**
     * Short keys are widened to Int for the SparseArray. Attributes are left out of equals and
     * hashCode.
     */
    private val attributes = SparseArray<Any?>()

    fun getAttribute(key: Short): Any? {
        return attributes.get(key.toInt())
    }

    fun setAttribute(key: Short, attribute: Any?) {
        attributes.set(key.toInt(), attribute)
    }

    /**
     * Equal when chunkID, docID and assetID all match; a null assetID equals only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChunkMetaData) return false

        if (chunkID != other.chunkID) return false
        if (docID != other.docID) return false
        if (assetID != other.assetID) return false

        return true
    }

    override fun hashCode(): Int {
        var result = chunkID.hashCode()
        result = 31 * result + docID.hashCode()
        // A null assetID hashes as 0.
        result = 31 * result + (assetID?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ChunkMetaData(chunkID=$chunkID, docID=$docID, assetID=$assetID)"
    }


}
