/*
 * Carries one stored chunk value for a field id together with the chunk's optional Bundle extras,
 * with equality and hashing over field, value and extras.
 */
package com.oplus.oss.enginecore.indexengine.field

import android.os.Bundle

class ChunkStoreField(
    @JvmField val field: Short,
    @JvmField val value: Any?,
    val extras: Bundle?
) : ObjectField(field, value) {

    override fun hashCode(): Int {
        var result = field.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (extras?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChunkStoreField) return false

        if (field != other.field) return false
        // A ByteArray value, as produced for blob fields, compares by array identity here, not by
        // contents.
        if (value != other.value) return false
        if (extras != other.extras) return false

        return true
    }

    override fun toString(): String = "ChunkStoreField(field=$field, value=$value, extras=$extras)"

}
