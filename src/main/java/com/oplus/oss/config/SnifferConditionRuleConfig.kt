/*
 * Loads a rule object once from the bundled SnifferRuleConfig.json asset and exposes its type
 * patterns and version through one shared, lazily created instance.
 */
package com.oplus.oss.config

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.JsonFileReader
import com.oplus.oss.config.rule.SnifferAppNameRule

class SnifferConditionRuleConfig {
    private var config: SnifferAppNameRule = GsonHelper.fromJson(
        JsonFileReader.readAssetFile("SnifferRuleConfig.json"), SnifferAppNameRule::class.java
    )

    val typePatterns: Map<String, String> get() = config.typePatterns

    val version: String get() = config.version

    override fun toString(): String {
        return "SnifferConditionRuleConfig: $config"
    }

    companion object {
        /**
         * The synchronized lazy delegate reads and parses the asset once, on first access, even
         * when several threads ask at the same time.
         */
        val instance: SnifferConditionRuleConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SnifferConditionRuleConfig()
        }
    }
}
