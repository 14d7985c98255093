/*
 * EngineConfig holds one engine's configuration: its data sources, its named strategy lists and
 * optional loose extras. The companion keeps one shared default config for the card data-mining
 * engine, built on the gallery resources. Strategy IDs are formed by joining the engine ID with a
 * strategy-group key. getExtraConfig reads typed values out of extras and falls back to a
 * caller-supplied default. updateExtraConfig replaces extras with a copy that holds the new entry,
 * so later reads see the update.
 */
package com.oplus.persona.ability.dataadapt.configmanager.config

import androidx.annotation.Keep
import com.oplus.persona.common.ext.gson
import com.oplus.persona.common.ext.joinKey
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.strategy.StrategyConfig

@Keep
data class EngineConfig(
    val engineId: String,
    val dataSource: List<Resource>,
    val strategies: Map<String, List<StrategyConfig>>,
    var extras: Map<String, Any>? = null,
) {
    companion object {
        const val TAG = "EngineConfig"

        const val RUN_STRATEGY = "run_strategy"
        const val INCREMENT_SCAN_STRATEGY = "increment_scan_strategy"
        const val ALARMER_SCAN_STRATEGY = "alarmer_scan_strategy"

        /**
         * All strategy parameters here are strings. This default has run and increment-scan
         * entries but no ALARMER_SCAN_STRATEGY entry.
         */
        private val DEFAULT_ENGINE_COMMON_CONFIG = EngineConfig(
            engineId = EngineType.CARD_DATAMINING_ENGINE.engineId,
            dataSource = ResourceDefaults.galleryResources,
            strategies = mapOf(
                RUN_STRATEGY to listOf(
                    StrategyConfig(
                        name = "BatteryRunStrategy",
                        mapOf("isNeedInCharge" to "false", "allowBattery" to "60")
                    ),
                    StrategyConfig(
                        name = "TemperatureRunStrategy",
                        mapOf("allowTemperature" to "40")
                    ),
                    StrategyConfig(
                        name = "ScreenRunStrategy",
                        mapOf("needScreenState" to "off")
                    )
                ),
                INCREMENT_SCAN_STRATEGY to listOf(
                    StrategyConfig(
                        name = "IncrementRunStrategy",
                        mapOf()
                    )
                )
            )
        )

        /**
         * Every call returns the same instance. Because extras is a var, updateExtraConfig on that
         * instance is seen by every holder of it, including PersonaConfig's default list.
         */
        fun getDefaultConfig(): EngineConfig {
            return DEFAULT_ENGINE_COMMON_CONFIG
        }
    }

    open fun getEngineID(): String {
        return engineId
    }

    /**
     * The ID is built with joinKey, so each engine gets its own ID for the same strategy group.
     */
    private fun getEngineStrategyId(strategyName: String) = engineId.joinKey(strategyName)

    fun getRunStrategyId() = getEngineStrategyId(RUN_STRATEGY)

    fun getIncrementScanStrategyId() = getEngineStrategyId(INCREMENT_SCAN_STRATEGY)

    fun getAlarmerScanStrategyId() = getEngineStrategyId(ALARMER_SCAN_STRATEGY)

    // String extras are converted to the type of [value]; any failure falls back to [value].
    inline fun <reified T : Any> getExtraConfig(key: String, value: T): T {
        // This outer runCatching logs at debug level and returns value if anything escapes the
        // inner handling.
        return runCatching {
            extras?.let {
                runCatching {
                    // A missing key gives null here and goes to the else branch. A null extras map
                    // skips this block and yields value.
                    when (it[key]) {
                        is String -> {
                            val stringValue = it[key] as String
                            // The type is chosen from the runtime type of value. For example, "42"
                            // with default 5 gives 42, and "abc" throws in toInt, so the getOrElse
                            // below returns 5. For Boolean, any string other than "true" (ignoring
                            // case) gives false.
                            when (value) {
                                is Int -> stringValue.toInt()
                                is Long -> stringValue.toLong()
                                is Float -> stringValue.toFloat()
                                is Boolean -> stringValue.toBoolean()
                                is Double -> stringValue.toDouble()
                                is String -> stringValue
                                else -> try {
                                    // Any other type is parsed as JSON into T. A parse error is
                                    // logged and gives null, and the cast below then falls back to
                                    // value.
                                    gson.fromJson(stringValue, T::class.java)
                                } catch (e: Exception) {
                                    PsnLog.e(
                                        "GsonExt",
                                        "type:${T::class.java.name} toJsonElement error,",
                                        e
                                    )
                                    null
                                }
                            } as? T ?: value
                        }

                        else -> {
                            // The reified check returns a non-string stored value only when its
                            // type matches T exactly. For example, a stored Double read with an
                            // Int default gives the default.
                            if (it[key] is T) {
                                it[key] as T
                            } else {
                                PsnLog.e(
                                    "takeParam",
                                    "get $key null or unSupport type: " +
                                        "${it[key]?.javaClass}, use default value"
                                )
                                value
                            }
                        }
                    }
                }.getOrElse { e ->
                    PsnLog.e(
                        "takeParam",
                        "get $key String:${it[key]} to " +
                            "${T::class.java.simpleName} failed, use default value"
                    )
                    value
                }
            } ?: value
        }.onFailure { e -> PsnLog.d("$engineId-$TAG", "getExtraConfig: $key error", e) }
            .getOrDefault(value)
    }

    /**
     * This never changes the old map in place. It copies it into a mutable map with the new or
     * overwritten key, then assigns the copy to extras. When extras is null, it starts a new map
     * with just this entry.
     */
    fun <T : Any> updateExtraConfig(key: String, value: T) {
        extras?.let {
            extras = it.toMutableMap().apply {
                this[key] = value
            }
        } ?: kotlin.run {
            extras = hashMapOf(key to value)
        }
    }
}
