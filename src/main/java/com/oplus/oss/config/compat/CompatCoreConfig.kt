/*
 * Gson-mapped root that holds the resource count settings under the ResourceCountConfig key.
 */
package com.oplus.oss.config.compat

import com.google.gson.annotations.SerializedName

data class CompatCoreConfig(
    @SerializedName("ResourceCountConfig")
    val resourceCountConfig: ResourceCountConfig
)
