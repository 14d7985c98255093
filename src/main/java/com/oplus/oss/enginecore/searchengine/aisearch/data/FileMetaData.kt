/*
 * Carries one file search chunk that Gson decodes from JSON; snake_case keys such as file_name map
 * onto camelCase properties.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

data class FileMetaData(
    @SerializedName("chunkID") val chunkID: String,
    @SerializedName("assetID") val assetID: String,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("last_modify_time") val lastModifyTime: String,
    @SerializedName("passthroughType") val passthroughType: String,
)
