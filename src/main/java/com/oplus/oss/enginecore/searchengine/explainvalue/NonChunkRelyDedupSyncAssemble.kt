/*
 * Specializes its parent's deduplicating assembly so that two result entries count as the same
 * item whenever their docId values match, whatever their other fields hold.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

/**
 * 检索结果转Cursor类，按docId去重
 *
 * @param searchContext 查询参数上下文信息
 * @param resultList 检索结果
 */
internal class NonChunkRelyDedupSyncAssemble(searchContext: SearchContext, resultList: CombinedResultList?) :
    AISearchDedupSyncAssemble(searchContext, resultList) {

    override fun isSameItem(current: CombineDocInfo, target: CombineDocInfo): Boolean {
        return current.docId == target.docId
    }
}
