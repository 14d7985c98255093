/*
 * Links a chunk ID to its document ID and an optional, reassignable asset ID. Extra attributes are
 * stored under Short keys in a SparseArray and take no part in equals, hashCode or toString.
 */
package com.oplus.oss.enginecore.storageengine.item

import android.util.SparseArray

class ChunkMetaData(val chunkId: Int, val docId: Int, var assetId: Int? = null) {

    private val attributes = SparseArray<Any?>()

    /**
     * Short keys are widened to Int, and a missing key and a stored null both read as null.
     */
    fun getAttribute(key: Short): Any? {
        return attributes.get(key.toInt())
    }

    fun setAttribute(key: Short, attribute: Any?) {
        attributes.set(key.toInt(), attribute)
    }

    /**
     * Equal when chunkId, docId and assetId all match; a null assetId equals only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChunkMetaData) return false

        if (chunkId != other.chunkId) return false
        if (docId != other.docId) return false
        if (assetId != other.assetId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = chunkId.hashCode()
        result = 31 * result + docId.hashCode()
        // A null assetId hashes as 0.
        result = 31 * result + (assetId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ChunkMetaData(chunkId=$chunkId, docId=$docId, assetId=$assetId)"
    }


}
