/*
 * Runs the listed strategies as an AND gate. If all pass, it calls the optional action with the
 * same params and stores a non-null result in runEnv under "custom::result".
 */
package com.oplus.persona.common.strategy

import com.oplus.persona.common.log.PsnLog

open class ComposeStrategy(
    private val strategyList: List<Strategy>,
    override var name: String,
    override var configPackage: Map<String, Any?>? = null,
    val runEnv: MutableMap<String, Any> = mutableMapOf(),
    private val action: (suspend (Map<String, Any?>?) -> Any?)? = null
) : Strategy {

    override suspend fun run(params: Map<String, Any?>?): Boolean {
        PsnLog.d(name, "run ComposeStrategy:$strategyList")
        val isSuc = AndStrategyExecutor.executeAll(strategyList, params)
        // The action never runs when a sub-strategy fails.
        if (!isSuc) return false
        val result = action?.invoke(params)
        if (result != null) {
            runEnv["custom::result"] = result
        }
        return true
    }

}
