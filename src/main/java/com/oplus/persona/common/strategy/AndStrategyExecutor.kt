/*
 * Runs each strategy in list order through StrategyHub by name and returns true only if all pass;
 * all() stops at the first false.
 */
package com.oplus.persona.common.strategy

import com.oplus.persona.common.log.PsnLog

object AndStrategyExecutor {
    suspend fun executeAll(strategies: List<Strategy>, params: Map<String, Any?>?): Boolean =
        strategies.all {
            val result = StrategyHub.execute(it.name, params)
            if (!result) {
                PsnLog.i("AndStrategyExecutor", "${it.name} not satisfied")
            }
            result
        }
}
