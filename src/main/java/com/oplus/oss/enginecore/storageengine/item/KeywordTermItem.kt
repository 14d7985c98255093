/*
 * Holds one keyword term's inverted list; loadSection hands indexId and this item to
 * InvListTableAdapter.loadPrefixDocList and returns its result.
 */
package com.oplus.oss.enginecore.storageengine.item

import com.oplus.oss.enginecore.storageengine.adapter.InvListTableAdapter

class KeywordTermItem(resID: Int, termName: String?, field: Short, docFreq: Int, sections: ByteArray?, invList: ByteArray?) :
  RawInvList(resID, termName, field, docFreq, sections, invList) {
  override fun loadSection(): Boolean {
    return InvListTableAdapter.loadPrefixDocList(indexId, this)
  }
}
