/*
 * Collects ChunkSearchField postings in memory. Each call adds one ChunkInfo to the term's
 * inverted list, keyed by term and field, and to the chunk's posting list. It also adds the term
 * frequency to the chunk's running total. save stamps each chunk's total onto its ChunkInfos,
 * updates the group row and inserts every inverted list, clearing the buffers only when every
 * write succeeds.
 */
package com.oplus.oss.enginecore.storageengine.sqlite

import android.util.SparseArray
import android.util.SparseIntArray
import com.oplus.oss.enginecore.base.ChunkRecord.IndexTermKey
import com.oplus.oss.enginecore.base.FieldProvider
import com.oplus.oss.enginecore.indexengine.field.ChunkSearchField
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.item.ChunkInfo
import com.oplus.oss.enginecore.storageengine.item.TermInvList

class DocFieldSink(private val resourceID: Int) : FieldSink {
  /**
   * LinkedHashMap keeps terms in first-seen order, so save inserts the inverted lists in that
   * order.
   */
  private val termFieldMap: MutableMap<IndexTermKey?, TermInvList?> =
    LinkedHashMap<IndexTermKey?, TermInvList?>()

  private val termCounts = SparseIntArray()

  private val chunkPostings = SparseArray<MutableList<ChunkInfo?>?>()

  override fun addField(docID: Int, chunkID: Int, field: FieldProvider): Boolean {
    if (field is ChunkSearchField) {
      val fieldID = field.field
      val length = field.termFeq
      val key: IndexTermKey = IndexTermKey(field.term, fieldID)
      var invList: TermInvList? = termFieldMap.get(key)
      if (invList == null) {
        invList = TermInvList(field.term, field.field)
      }
      termFieldMap.put(key, invList)

      val item: ChunkInfo = ChunkInfo(chunkID, length, length)
      // The same ChunkInfo object is shared with chunkPostings, so setTermSum in save also updates
      // this entry in the inverted list.
      invList!!.appendChunk(item)

      var list: MutableList<ChunkInfo?>? = chunkPostings.get(chunkID)
      if (list == null) {
        list = ArrayList<ChunkInfo?>()
        chunkPostings.put(chunkID, list)
      }
      list.add(item)

      // Accumulate the term count of the current chunkID
      termCounts.put(chunkID, length + termCounts.get(chunkID, 0))

      return true
    }
    return false
  }

  override fun save(): Boolean {
    val dbMgr: DatabaseManager? = DatabaseManager.getInstance()
    for (i in 0..<termCounts.size()) {
      val chunkID: Int = termCounts.keyAt(i)
      val length: Int = termCounts.valueAt(i)

      val infos: MutableList<ChunkInfo?>? = chunkPostings.get(chunkID)
      if (infos != null) {
        for (info in infos) {
          // Example: chunk 7 receives terms with termFeq 2 and 3. Its total becomes 5, and both of
          // its ChunkInfos get termSum 5.
          info!!.setTermSum(length)
        }
      }

      // Group totals are written before any inverted list is inserted, so the inverted lists
      // already carry their final sums.
      if (!dbMgr!!.updateGroup(resourceID, chunkID, length)) {
        return false
      }
    }
    for (list in termFieldMap.entries) {
      if (!dbMgr!!.insertInvertedItem(resourceID, list.value)) {
        return false
      }
    }
    termCounts.clear()
    termFieldMap.clear()
    chunkPostings.clear()
    return true
  }
}
