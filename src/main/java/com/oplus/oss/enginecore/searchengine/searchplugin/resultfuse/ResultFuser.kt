package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

/**
 * 结果融合算法接口定义
 */
interface ResultFuser {

    /**
     * 结果融合。
     * 会包括具体的融合算法和规则。
     *
     * @param docResultList 实体索引搜索结果
     * @param chunkResultList 切片索引搜索结果
     *
     * @return 融合结果
     */
    fun fuse(
        docResultList: List<CombineDocInfo>,
        chunkResultList: List<CombineDocInfo>
    ): CombinedResultList
}
