package com.oplus.oss.enginecore.storageengine.item

import com.oplus.oss.enginecore.storageengine.adapter.ChunkInvListTableAdapter

class TextTermItem(resID: Int, term: String, field: Short, chunkFeq: Int, section: ByteArray?, invList: ByteArray?) :
  ChunkRawInvList(resID, term, field, chunkFeq, section, invList) {
  /**
   * Loads the prefix inverted list for the current text term item.
   *
   * @return `true` if the prefix inverted list was successfully loaded, `false` otherwise.
   */
  override fun loadData(): Boolean {
    // Loads through the shared chunk inverted-list adapter, keyed by resId; the result is whatever
    // that load reports.
    return ChunkInvListTableAdapter.instance.loadPrefixInvList(resID, this)
  }
}
