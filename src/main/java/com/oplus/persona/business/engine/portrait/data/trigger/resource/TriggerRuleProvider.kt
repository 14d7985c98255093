/*
 * Picks a Trigger for a resource name and loads its thresholds from the engine config. The
 * thresholds come from the triggerRuleList entry of the config extras, which may be a JSON string
 * or an already parsed list. Each entry becomes a TriggerRule, and the one whose sourceName
 * matches is kept. Any failure is logged and yields an empty list, so the trigger gets a null rule
 * and falls back to its built-in thresholds.
 */
package com.oplus.persona.business.engine.portrait.data.trigger.resource

import com.google.gson.internal.LinkedTreeMap
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineConfig
import com.oplus.persona.common.ext.gson
import com.oplus.persona.common.log.PsnLog

object TriggerRuleProvider {

    /**
     * Only "AIMemory" and "AIMemoryCollection" get a rule-driven trigger; any other name gets a
     * NoopTrigger.
     */
    fun createTrigger(resourceName: String, config: EngineConfig?): Trigger {
        return when (resourceName) {
            "AIMemory" -> MemoryTrigger(findTriggerRule(resourceName, config))
            "AIMemoryCollection" -> CollectionTrigger(findTriggerRule(resourceName, config))
            else -> NoopTrigger()
        }
    }

    /**
     * Returns null when the config is null, the list is missing or unreadable, or no entry
     * matches; among duplicate sourceName entries the first wins.
     */
    private fun findTriggerRule(sourceName: String, config: EngineConfig?): TriggerRule? {
        if (config == null) {
            return null
        }
        val defaultValue: List<LinkedTreeMap<String, String>> = emptyList()
        val ruleMaps = runCatching {
            val extras = config.extras
            if (extras == null) {
                defaultValue
            } else {
                val taken: List<LinkedTreeMap<String, String>>? = try {
                    val value = extras["triggerRuleList"]
                    if (value is String) {
                        // Convert the string according to the type of the default value, else parse it as JSON
                        val defaultAny: Any = defaultValue
                        // defaultAny is always the empty List, so no scalar branch matches and the
                        // string is always parsed as JSON.
                        val parsed: Any? = when (defaultAny) {
                            is Int -> value.toInt()
                            is Long -> value.toLong()
                            is Float -> value.toFloat()
                            is Boolean -> value.toBoolean()
                            is Double -> value.toDouble()
                            is String -> value
                            else -> try {
                                // Untyped Gson parsing yields LinkedTreeMap for JSON objects and
                                // Double for JSON numbers, which is why toIntOrNull accepts any
                                // Number.
                                gson.fromJson(value, List::class.java)
                            } catch (e: Exception) {
                                PsnLog.w(
                                    "GsonExt",
                                    "type:${List::class.java.name} toJsonElement error,",
                                    e
                                )
                                null
                            }
                        }
                        // A null or non-List parse result falls back to the empty default; element
                        // types are not checked.
                        @Suppress("UNCHECKED_CAST")
                        (parsed as? List<LinkedTreeMap<String, String>>) ?: defaultValue
                    } else if (value is List<*>) {
                        @Suppress("UNCHECKED_CAST")
                        value as List<LinkedTreeMap<String, String>>
                    } else {
                        PsnLog.w(
                            "takeParam",
                            "get triggerRuleList null or unSupport type: ${value?.javaClass}, use default value"
                        )
                        defaultValue
                    }
                } catch (t: Throwable) {
                    PsnLog.w(
                        "takeParam",
                        "get triggerRuleList String:${extras["triggerRuleList"]} to " +
                            "${List::class.java.simpleName} failed, use default value"
                    )
                    defaultValue
                }
                taken ?: defaultValue
            }
        }.onFailure {
            // Anything that escapes the inner handling is logged with the engine id and replaced
            // by the empty list.
            PsnLog.e("${config.engineId}-EngineConfig", "getExtraConfig: triggerRuleList error", it)
        }.getOrDefault(defaultValue)
        return ruleMaps
            .map { ruleMap ->
                val rawMap: Map<*, *> = ruleMap
                // first and inc are read through the untyped map, so numeric JSON values are never
                // treated as String.
                TriggerRule(
                    ruleMap["sourceName"] ?: "",
                    toIntOrNull(rawMap["first"]),
                    toIntOrNull(rawMap["inc"]),
                )
            }
            .find { it.sourceName == sourceName }
    }

    /**
     * Example: 3.0 from Gson gives 3, "5" gives 5, and "abc" gives null, which leaves the trigger
     * on its default.
     */
    private fun toIntOrNull(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}
