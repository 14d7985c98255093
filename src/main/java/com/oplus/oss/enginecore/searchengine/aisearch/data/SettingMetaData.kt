/*
 * Maps a settings item's path, description and passthrough type, and description keeps its
 * property name as its JSON key.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

data class SettingMetaData(
    @SerializedName("setting_item_path")
    val settingItemPath: String,
    val description: String,
    @SerializedName("passthroughType")
    val passthroughType: String,
)
