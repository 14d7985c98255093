/*
 * Gson-mapped asset configuration holding the field list parsed from the store key.
 */
package com.oplus.oss.config.asset

import com.google.gson.annotations.SerializedName
import com.oplus.oss.config.index.StoreFieldConfig

data class AssetCoreConfig(
    @SerializedName("store")
    val storeConfig: List<StoreFieldConfig>
)
