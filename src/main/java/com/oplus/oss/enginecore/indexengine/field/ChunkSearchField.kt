/*
 * Holds one inverted-index posting for a chunk: a token, the field id it was indexed under and its
 * frequency in that text, with value equality over all three.
 */
package com.oplus.oss.enginecore.indexengine.field

import com.oplus.oss.enginecore.base.FieldIdHolder

class ChunkSearchField(
    // 倒排index term
    val term: String,
    // 域，类型
    @JvmField val field: Short,
    // 该term保存的对应词频
    val termFeq: Int
) : FieldIdHolder(field) {

    /**
     * The hash mixes the same three properties that equals compares, so equal postings always hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = term.hashCode()
        result = 31 * result + field.hashCode()
        result = 31 * result + termFeq.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ChunkSearchField) return false
        if (term != other.term) return false
        if (field != other.field) return false
        if (termFeq != other.termFeq) return false

        return true
    }

    override fun toString(): String =
        "ChunkSearchField(term=$term, field=${field}, termFeq=$termFeq)"
}
