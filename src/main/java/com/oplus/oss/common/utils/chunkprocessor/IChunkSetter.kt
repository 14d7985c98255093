/*
 * Write side: turns a field value and its record into data to store for chunks.
 */
package com.oplus.oss.common.utils.chunkprocessor

import com.oplus.oss.enginecore.base.DataRecord

interface IChunkSetter  {
    @Throws(IllegalAccessException::class)
    fun setValue(value: String?, record: DataRecord?) : Any?
}
