/*
 * PersonaConfig holds the engine configurations plus a version string. By default it lists a
 * user-portrait engine on AI memory resources, with no strategies, followed by the shared default
 * card engine config.
 */
package com.oplus.persona.ability.dataadapt.configmanager.config

import androidx.annotation.Keep

@Keep
data class PersonaConfig(
    val engineConfigList: List<EngineConfig> = listOf(
        EngineConfig(
            engineId = EngineType.USER_PORTRAIT_ENGINE.engineId,
            dataSource = ResourceDefaults.aiMemoryResources,
            strategies = mapOf()
        ),
        EngineConfig.getDefaultConfig()
    ),
    val version: String = "20251103111955"
)
