/*
 * Pairs a chunk id with a dock id, which doubles as the resource id.
 */
package com.oplus.oss.enginecore.base

class ChunkDock(@JvmField val chunkId: Int = -1, @JvmField val dockId: Int = -1) : DataRecord() {

    override fun getResourceId(): Int {
        return dockId

    }

    fun getChunkId(): Int {
        return chunkId
    }
}
