/*
 * Turns ChunkVectorField values into VectorData rows and buffers document-level and chunk-level
 * rows in separate lists. save writes them through addRecordItem, chunk rows first, then clears
 * both lists.
 */
package com.oplus.oss.enginecore.storageengine.sqlite

import android.util.SparseArray
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.base.FieldProvider
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.item.VectorData
import com.oplus.oss.enginecore.storageengine.utils.VectorUtils

class VectorFieldHandler(private val mResID: Int) : RecordHandler {
  private val chunkVectors: MutableList<VectorData?> = ArrayList<VectorData?>()
  private val docVectors: MutableList<VectorData?> = ArrayList<VectorData?>()

  override fun handleField(docID: Int, field: FieldProvider?): Boolean {
    if (field !is ChunkVectorField) {
      return false
    }

    // A field with a null vector is still accepted, since true is returned, but it adds no row. A
    // zero-length vector does add one.
    field.vector?.let {
      // The row id is docID for document-level vectors and the chunk id otherwise.
      val vectorData = VectorData(
        if (field.docLevel) docID else field.chunkId,
        field.field,
        VectorUtils.floatsToBytes(it),
        toSparseBytes(field.sparseWeights)
      )

      if (field.docLevel) {
        docVectors.add(vectorData)
      } else {
        chunkVectors.add(vectorData)
      }
    }

    return true
  }

  override fun save(): Boolean {
    val dbMgr: DatabaseManager? = DatabaseManager.getInstance()
    DmpLog.debug(
      TAG,
      "save: chunkVectorDataSize=" + chunkVectors.size + ", docVectorDataSize=" + docVectors.size
    )

    // Empty buffers are only logged, and save still returns true.
    if (chunkVectors.isEmpty() && docVectors.isEmpty()) {
      DmpLog.error(TAG, "Vector data is empty, it should not be , pls check")
    }

    // addRecordItem results are not checked; the boolean argument is true only for document-level
    // rows.
    for (l in chunkVectors) {
      dbMgr!!.addRecordItem(mResID, l, false)
    }
    for (l in docVectors) {
      dbMgr!!.addRecordItem(mResID, l, true)
    }

    chunkVectors.clear()
    docVectors.clear()
    return true
  }

  fun toSparseBytes(array: SparseArray<Float>?): ByteArray? {
    // Null weights give null bytes; otherwise the weights are serialized by
    // VectorUtils.serializeWeights.
    return array?.let { VectorUtils.serializeWeights(it) }
  }

  companion object {
    private const val TAG = "SqliteVectorFieldHandler"
  }
}
