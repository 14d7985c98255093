/*
 * Read side: gives a chunk field's text for a resource, document and chunk.
 */
package com.oplus.oss.common.utils.chunkprocessor

import com.oplus.oss.config.index.ChunkOnFieldConfig

interface IChunkGetter {
    fun getValue(fieldConfig: ChunkOnFieldConfig, resID: Int, docID: Int, chunkID: Int): String

}
