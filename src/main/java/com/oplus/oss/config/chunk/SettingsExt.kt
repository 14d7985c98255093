/*
 * Holds one settings extension entry parsed by Gson, whose last field maps one JSON key whose name
 * itself contains a comma.
 */
package com.oplus.oss.config.chunk

import com.google.gson.annotations.SerializedName

data class SettingsExt(
    @SerializedName(value = "newDesc")
    val newDesc: String?,

    @SerializedName(value = "dataKeywordsExt")
    val dataKeywordsExt: String?,

    @SerializedName(value = "keyReference")
    val keyReference: String,

    @SerializedName(value = "data_title_normalized,screen_title")
    val dataTitleNormalizedAndScreenTitle: String,
)
