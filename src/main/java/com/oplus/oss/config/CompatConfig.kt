/*
 * Holds the compat settings parsed from CompatConfig.json as a single, lazily created instance.
 */
package com.oplus.oss.config

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.JsonFileReader
import com.oplus.oss.config.compat.CompatCoreConfig
import com.oplus.oss.config.compat.ResourceCountConfig

class CompatConfig {
    /**
     * The asset is read and parsed once, when the singleton is first built.
     */
    private var config: CompatCoreConfig = GsonHelper.fromJson(
        JsonFileReader.readAssetFile("CompatConfig.json"), CompatCoreConfig::class.java)

    fun getResourceCountConfig(): ResourceCountConfig {
        return config.resourceCountConfig
    }

    companion object {
        /**
         * The synchronized lazy means only one thread builds the instance, even if several call
         * getInstance at once.
         */
        private val sInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CompatConfig() }

        fun getInstance(): CompatConfig {
            return sInstance
        }
    }
}
