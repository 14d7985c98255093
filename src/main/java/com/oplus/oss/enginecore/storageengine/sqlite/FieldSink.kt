/*
 * A RecordHandler whose handleField always returns false; sinks receive fields through addField,
 * which carries a chunk id.
 */
package com.oplus.oss.enginecore.storageengine.sqlite

import com.oplus.oss.enginecore.base.FieldProvider

interface FieldSink : RecordHandler {
  override fun handleField(docID: Int, field: FieldProvider?): Boolean {
    return false
  }

  fun addField(docID: Int, chunkID: Int, field: FieldProvider): Boolean
}
