/*
 * Wraps the package-to-resource mappings that the settings repository turns around when it loads.
 */
package com.oplus.oss.config.persona

internal data class PersonaResourceConfig(
    val configs: List<Config>
)
