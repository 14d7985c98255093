package com.oplus.oss.bypasssearch

import android.database.Cursor
import com.oplus.oss.config.llmrequest.BypassStrategyConfig

class BypassSearcher {

    /**
     * search function.
     *
     * @param query original query text
     * @param strategy config.
     * @return cursor
     */
    internal fun search(query: String, strategy: BypassStrategyConfig): Cursor? {
        // A new provider is built by reflection on every call. It is null if the delegator or data
        // type is missing, and then null is returned.
        val searchProvider = BypassStrategyUtil.createDataProvider(
            strategy.mSearchDelegator, strategy.mDataType
        )
        val request = BypassRequest(query)
        return searchProvider?.startSearch(request)
    }

    /**
     * queryById function.
     *
     * @param mediaIdList media id list
     * @param strategy config
     * @return cursor
     */
    internal fun queryByIds(mediaIdList: List<String>, strategy: BypassStrategyConfig): Cursor? {
        val searchProvider = BypassStrategyUtil.createDataProvider(
            strategy.mSearchDelegator, strategy.mDataType
        )
        return searchProvider?.queryById(mediaIdList)
    }
}
