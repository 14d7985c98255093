/*
 * Central registry that creates, stores and runs strategies by key. registerStrategy records the
 * config and builds the strategy through StrategyFactory, putStrategy stores it under its name,
 * and execute looks up both by the same key and skips disabled or missing ones. Compose
 * registration wraps each group's registered strategies into one ComposeStrategy. A strategy must
 * be registered before execute; otherwise execute only logs and returns true.
 */
package com.oplus.persona.common.strategy

import com.oplus.persona.common.cpu.AppCoroutineScope
import com.oplus.persona.common.ext.joinKey
import com.oplus.persona.common.ext.toPrettyJson
import com.oplus.persona.common.log.LogSwitch
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

object StrategyHub {
    val strategies = ConcurrentHashMap<String, Strategy>() // key: appId.joinKey(strategyName)

    val strategyConfigs = mutableMapOf<String, StrategyConfig>() // key: appId.joinKey(strategyName)

    var scope: CoroutineScope = AppCoroutineScope

    /**
     * Only flips enable when the id is also a key in strategies, so a config recorded without a
     * loaded strategy stays unchanged.
     */
    fun disableStrategy(strategyId: String) {
        val keys = strategies.keys()
        while (keys.hasMoreElements()){
            val key = keys.nextElement()
            if (key == strategyId){
                PsnLog.debug("StrategyHub","disableStrategy: $key")
                strategyConfigs[key]?.enable = false
            }
        }
    }

    fun enableStrategy(strategyId: String){
        val keys = strategies.keys()
        while (keys.hasMoreElements()){
            val key = keys.nextElement()
            if (key == strategyId){
                PsnLog.debug("StrategyHub","enableStrategy: $key")
                strategyConfigs[key]?.enable = true
            }
        }
    }

    suspend fun execute(strategyId: String, params: Map<String, Any?>? = null): Boolean {
        // With debug logging enabled, every strategy is bypassed and reported as passing.
        if (LogSwitch.isDebugEnabled()) return true

        val paramsRun = mutableMapOf<String, Any?>()
        val config = strategyConfigs[strategyId]
        // A missing config is not treated as disabled; only an explicit false skips the run.
        if (config?.enable == false){
            PsnLog.info("StrategyHub", "$strategyId is not enabled")
            return true
        }

        val strategy = strategies[strategyId]
        if (strategy == null){
            PsnLog.warn("StrategyHub", "$strategyId is not loaded")
            return true
        }
        // Caller params are added after the stored config, so on duplicate keys the caller's value
        // wins.
        strategy.configPackage?.let { paramsRun.putAll(it) }
        params?.let {
            paramsRun.putAll(it)
        }
        PsnLog.verbose("StrategyHub", "$strategyId runParams:${paramsRun.toPrettyJson()}")
        return strategy.run(paramsRun)
    }

    fun getStrategyConfig(strategyName: String): StrategyConfig? {
        return strategyConfigs[strategyName]
    }

    fun registerComposeStrategies(strategies: Map<String, List<StrategyConfig>>, engineId: String) {
        strategies.forEach { (name, configs) ->
            val strategyList = mutableListOf<Strategy>()
            configs.forEach {
                val strategy = registerStrategy(it, engineId)
                strategy?.let { strategyList.add(it) }
            }
            val configPackage = mutableMapOf<String, Any?>()
            val composeStrategy = ComposeStrategy(strategyList, engineId.joinKey(name), configPackage)
            PsnLog.debug("StrategyHub", "register composeStrategy: ${composeStrategy.name}, strategyList: $strategyList")
            putStrategy(composeStrategy)
        }
    }
    @Synchronized
    fun registerStrategy(strategyConfig: StrategyConfig, appId: String?): Strategy? {
        val strategyName = appId.joinKey(strategyConfig.name)
        strategyConfigs[strategyName] = strategyConfig
        val strategy = if (appId == null) {
            // An existing strategy under the bare config name skips creation, and the method
            // returns the entry stored under strategyName.
            if (strategies[strategyConfig.name] != null) return strategies[strategyName]
            StrategyFactory.createStrategyByName(strategyName)
        } else StrategyFactory.createStrategy(strategyConfig, appId)
        // If creation fails, the config stays recorded without a strategy, so execute later
        // reports it as not loaded.
        if (strategy != null) putStrategy(strategy)
        return strategy
    }

    @Synchronized
    fun putStrategy(strategy: Strategy) {
        strategies[strategy.name] = strategy
    }
}
