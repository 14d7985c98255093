/*
 * Serves remote configuration strings and caches each one in its own multi-process MMKV store
 * under the keys version, config and last_query_time. getConfig returns the cached string for up
 * to a day, then asks RusProviderHelper for anything newer and stores it. registerUpdateReceiver
 * lets update broadcasts force that query for the names in defaultConfigNames.
 */
package com.oplus.persona.common.rus

import android.content.Context
import android.content.IntentFilter
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.tencent.mmkv.MMKV

/**
 * RUS远程配置管理类
 *
 */
object RusConfigManager {
    private val defaultConfigNames: List<String> = listOf("app_dmp_persona_config")
    fun registerUpdateReceiver() {
        val filter = IntentFilter().apply {
            addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
        }

        // Only senders holding the given permission can deliver to this exported receiver; each
        // call registers a new receiver instance.
        AppContextHolder.instance.getAppContext().registerReceiver(
            RusUpdateBroadcastReceiver(defaultConfigNames),
            filter,
            "oplus.permission.OPLUS_COMPONENT_SAFE",
            null,
            Context.RECEIVER_EXPORTED
        )
    }
    fun openMmkv(name: String): MMKV {
        return MMKV.mmkvWithID("rus_${name}", MMKV.MULTI_PROCESS_MODE)
    }

    fun getConfig(configName: String, forceUpdate: Boolean = false): String? {
        val mmkv = openMmkv(configName)
        val now = System.currentTimeMillis()

        val currentVersion = mmkv.decodeLong("version", -1)
        PsnLog.instance.info(TAG, "queryConfig config version: currentVersion: $currentVersion")

        // A store that was never queried reads -1, so now - (-1) exceeds ONE_DAY (86,400,000 ms)
        // and the provider is queried.
        if (
            !forceUpdate
            && now - mmkv.decodeLong("last_query_time", -1) <= ONE_DAY
        ) {
            return mmkv.decodeString("config")
        }

        val result = RusProviderHelper.queryConfig(configName, currentVersion)
        // The time is stamped even when the query returns null, so a failed lookup is not retried
        // for a day unless forced.
        mmkv.encode("last_query_time", now)

        if (result != null) {
            if (result.first > currentVersion) {
                PsnLog.instance.info(TAG, "queryConfig new config version: ${result.first} ")
                PsnLog.instance.debug(TAG, "config updated: ${result.second}")
                mmkv.encode("version", result.first)
                mmkv.encode("config", result.second)
            }

            return result.second
        }

        return mmkv.decodeString("config")

    }

    private const val TAG = "PersonaRusManager"
    private const val ONE_DAY = 24 * 60 * 60 * 1000
}
