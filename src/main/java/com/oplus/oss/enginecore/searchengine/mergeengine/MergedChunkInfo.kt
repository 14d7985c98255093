/*
 * Carries one merged posting row through the RankedValue interface. getSize reports docId,
 * getIndex reports byteOffset and getDefaultValue reports score, while rowIndex tells which row of
 * the owning merged list's bitmap to read.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.base.RankedValue
import kotlin.jvm.JvmField

class MergedChunkInfo : RankedValue {
    @JvmField
    var byteOffset: Int
    private var index: Int
    @JvmField
    var score: Double
    @JvmField
    var docId: Int

    init {
        docId = -1
        byteOffset = 0
        score = -1.0
        index = 0
    }

    override fun getDefaultValue(): Double {
        return score
    }

    override fun getRank(): Int {
        return 0
    }

    override fun getSize(): Int {
        return docId
    }

    override fun getIndex(): Int {
        return byteOffset
    }

    var rowIndex: Int
        get() = index
        set(value) {
            index = value
        }

}
