/*
 * Builds a VectorRecallStrategy from a JSON parameter string. The string is deserialized into
 * VectorParamEntity, whose topK and limit go to the constructor; its field names are set only when
 * present.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.VectorRecallStrategy

class VectorRecallStrategyFactory {


    fun createStrategy(context: SearchContext?, param: String): BaseRecallStrategy? {
        // The filter flag is always true on this path, as it also is when createStrategyWithFlag
        // receives null.
        return createStrategyWithFlag(context, param, true)
    }

    fun createStrategyWithFlag(
        context: SearchContext?, param: String, isFilterWith: Boolean?
    ): BaseRecallStrategy? {
        val paramEntity = GsonHelper.fromJson(param, VectorParamEntity::class.java)
        val strategy = VectorRecallStrategy(isFilterWith ?: true, paramEntity.topK, paramEntity.limit
        )
        paramEntity.fieldNames?.let { strategy.setFieldNames(it) }
        return strategy
    }
}
