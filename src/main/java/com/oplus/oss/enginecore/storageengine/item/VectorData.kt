/*
 * Holds one stored vector row: an id, a field id, the encoded vector bytes and optional sparse
 * weight bytes. Equality and hashing compare array contents rather than array identity.
 */
package com.oplus.oss.enginecore.storageengine.item

import java.util.Arrays

class VectorData(val id: Int, val fieldId: Short, val vector: ByteArray, val sparseWeight: ByteArray?) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VectorData) return false

    if (id != other.id) return false
    if (fieldId != other.fieldId) return false
    if (!Arrays.equals(vector, other.vector)) return false
    // Arrays.equals treats two null sparseWeight arrays as equal, which matches the 0 hash given
    // to null below.
    if (!Arrays.equals(sparseWeight, other.sparseWeight)) return false

    return true
  }

  override fun hashCode(): Int {
    var result = id
    result = 31 * result + fieldId
    result = 31 * result + vector.contentHashCode()
    result = 31 * result + (sparseWeight?.contentHashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "VectorData(id=$id, fieldId=$fieldId, vector=${vector.contentToString()}, sparseWeight=${sparseWeight.contentToString()})"
  }
}
