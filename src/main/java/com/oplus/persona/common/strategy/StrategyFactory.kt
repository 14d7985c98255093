/*
 * Builds Strategy instances by reflection. It resolves a class name, calls that class's (String,
 * Map) constructor, and logs any failure and returns null, so callers can skip that strategy.
 * Without an explicit className, the class is looked up in the same package as
 * TemperatureRunStrategy under the configured name.
 */
package com.oplus.persona.common.strategy

import com.oplus.persona.common.ext.joinKey
import com.oplus.persona.common.log.PsnLog

object StrategyFactory {

    private val packageName = TemperatureRunStrategy::class.java.packageName

    fun createStrategy(strategyConfig: StrategyConfig, appId: String): Strategy? {
        // A null or empty className both fall back, so the name "TemperatureRunStrategy" resolves
        // to the TemperatureRunStrategy class in this package.
        val strategyPackageName: String = strategyConfig.className.let { if (it.isNullOrEmpty()) "$packageName.${strategyConfig.name}" else it  }

        try {
            val clazz = Class.forName(strategyPackageName)
            val constructor = clazz.getConstructor(String::class.java,
                Map::class.java)
            // The instance is named with the app-scoped key, which is the same key StrategyHub
            // uses for its config entry.
            val strategy = constructor.newInstance(appId.joinKey(strategyConfig.name), strategyConfig.strategyParams)
            return strategy as Strategy
        }catch (e: Throwable){
            PsnLog.errorWithThrowable("StrategyFactory", "createStrategy error:${appId}::${strategyConfig}", e)
            return null
        }
    }

    fun createStrategyByName(strategyName: String): Strategy? {
        val strategyConfig = StrategyHub.getStrategyConfig(strategyName)
        // Unlike createStrategy, an empty className is not treated as absent here.
        val strategyPackageName: String = strategyConfig?.className?: "$packageName.${strategyName}"

        try {
            val clazz = Class.forName(strategyPackageName)
            clazz.constructors.forEach {
                val types = it.parameterTypes.contentToString()
                PsnLog.debug("StrategyFactory", "constructor param type: $types" + "constructor is: $it")
            }
            val constructor = clazz.getConstructor(String::class.java,
                Map::class.java)
            // No config map is passed, so the created strategy's configPackage is null.
            val strategy = constructor.newInstance(strategyName, null)
            return strategy as? Strategy
        }catch (e: Throwable){
            PsnLog.errorWithThrowable("StrategyFactory", "createStrategy error:${strategyName}", e)
            return null
        }
    }

}
