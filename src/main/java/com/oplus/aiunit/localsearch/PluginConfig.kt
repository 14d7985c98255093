/*
 * Reads plugin settings out of a string map by fixed key names. Each getter returns null when its
 * key is absent or maps to null, and it never changes the map.
 */
package com.oplus.aiunit.localsearch

internal object PluginConfig {
    object Key {
        const val KEY_UNIT_ID = "key_unit_id"
        const val KEY_UNIT_NAME = "key_unit_name"
        const val KEY_VERSION_CODE = "key_version_code"
        const val KEY_FLAVOR = "key_flavor"
        const val KEY_HOST_URL = "key_host_url"
    }

    fun getUnitName(configMap: Map<String, String?>): String? {
        return configMap[Key.KEY_UNIT_NAME]
    }

    fun getUnitId(configMap: Map<String, String?>): String? {
        return configMap[Key.KEY_UNIT_ID]
    }

    fun getVersionCode(configMap: Map<String, String?>): Int? {
        // A present but non-numeric value such as "12a" makes toInt throw NumberFormatException,
        // while a missing or null entry returns null.
        return configMap[Key.KEY_VERSION_CODE]?.toInt()
    }

    fun getFlavor(configMap: Map<String, String?>): String? {
        return configMap[Key.KEY_FLAVOR]
    }

    fun getHostUrl(configMap: Map<String, String?>): String? {
        return configMap[Key.KEY_HOST_URL]
    }
}
