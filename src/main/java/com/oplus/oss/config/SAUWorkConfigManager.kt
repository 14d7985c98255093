/*
 * Loads a JSON map from method names to SAU temperature settings the first time a method is asked
 * for, then answers lookups from it. Reading comes through QueryParser.getResFile, and parsing
 * uses a Gson type token.
 */
package com.oplus.oss.config

import com.google.gson.reflect.TypeToken
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.search.queryparser.QueryParser

object SAUWorkConfigManager {
    private const val TAG = "SAUWorkConfigManager"
    private const val SAU_WORK_CONFIG_NAME = "sauWorkConfig.json"
    /**
     * This stays null until a load succeeds, so a missing, empty or failing file is tried again on
     * the next lookup.
     */
    private var sauWorkConfigs: Map<String, SAUWorkConfig>? = null

    private fun initSAUWorkConfig() {
        try {
            val configContent = QueryParser.getResFile(SAU_WORK_CONFIG_NAME)
            if (configContent == null || configContent.isEmpty()) {
                DmpLog.info(TAG, "sau work config not found")
                return
            }
            // The anonymous TypeToken subclass keeps the generic Map type, which erasure would
            // otherwise lose, so Gson builds SAUWorkConfig values.
            val type = object : TypeToken<Map<String, SAUWorkConfig>>() {}.type
            sauWorkConfigs = GsonHelper.fromJsonType<Map<String, SAUWorkConfig>>(configContent, type)
        } catch (e: Exception) {
            DmpLog.error(TAG, "initSAUWorkConfig error:${e.message}")
        }
    }

    /**
     * 获取SAU温度配置
     */
    @Synchronized
    fun getSAUWorkConfig(method: String): SAUWorkConfig? {
        // @Synchronized makes the null check and the load run as one step, so concurrent first
        // calls do not load twice.
        if (sauWorkConfigs == null) {
            initSAUWorkConfig()
        }
        return sauWorkConfigs?.get(method)
    }
}
