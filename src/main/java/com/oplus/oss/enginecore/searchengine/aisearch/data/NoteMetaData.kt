/*
 * Carries a note chunk's metadata, with each property bound to a fixed JSON key through Gson's
 * SerializedName.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

/**
 * Only fileName and lastModifyTime use snake-case keys, and all seven fields are required non-null
 * Strings.
 */
data class NoteMetaData(
    @SerializedName("chunkID")
    val chunkID: String,
    @SerializedName("assetID")
    val assetID: String,
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("last_modify_time")
    val lastModifyTime: String,
    @SerializedName("passthroughType")
    val passthroughType: String,
    @SerializedName("createTime")
    val createTime: String,
    @SerializedName("folderName")
    val folderName: String,
)
