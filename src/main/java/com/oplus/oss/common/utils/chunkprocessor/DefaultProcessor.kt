/*
 * Wraps a stored value, with null turned into "", in a single TextChunk with offsets -1, without
 * splitting it.
 */
package com.oplus.oss.common.utils.chunkprocessor

import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.storageengine.utils.splitter.TextChunk

class DefaultProcessor : IChunkGetter, IChunkSetter {

    override fun getValue(fieldConfig: ChunkOnFieldConfig, resID: Int, docID: Int, chunkID: Int): String {
        val data = "Implement later"
        return  data
    }

    override fun setValue(value: String?, record: DataRecord?) : Any {
        return mutableListOf<TextChunk>(TextChunk(value ?: "", -1, -1))
    }
}
