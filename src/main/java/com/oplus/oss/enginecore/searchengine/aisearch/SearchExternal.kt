/*
 * Runs a bypass search for the query with the given strategy config. Any Exception is logged with
 * the work's caller, and the function then returns a null cursor.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import android.database.Cursor
import com.oplus.oss.bypasssearch.BypassSearcher
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.llmrequest.BypassStrategyConfig

suspend fun AiAskWork.searchExternal(
    query: String,
    bypassStrategyConfig: BypassStrategyConfig
): Cursor? {
    try {
        return BypassSearcher().search(query, bypassStrategyConfig)
    } catch (e: Exception) {
        DmpLog.errorWithThrowable(
            "AiAskWork",
            "[caller=${caller}] AI search resource picture: error",
            e
        )
    }
    return null
}
