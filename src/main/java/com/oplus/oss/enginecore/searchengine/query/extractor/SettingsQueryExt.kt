/*
 * Gson-mapped record whose properties are filled from the JSON keys named in each SerializedName;
 * recommendQuery may be absent and then is null.
 */
package com.oplus.oss.enginecore.searchengine.query.extractor

import com.google.gson.annotations.SerializedName

internal data class SettingsQueryExt(
    @SerializedName("keyReference") val keyReference: String,
    @SerializedName("data_title_normalized,screen_title") val dataTitleNormalizedAndScreenTitle: String,
    @SerializedName("recommendQuery") val recommendQuery: List<String>?,
)
