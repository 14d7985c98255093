/*
 * Holds a third-party document's package, source name and detect time, and Gson reads packageName
 * from the key "package".
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

data class ThirdAppDocumentMetaData(
    @SerializedName("package")
    val packageName: String,
    @SerializedName("sourceName")
    val sourceName: String,
    @SerializedName("detectTime")
    val detectTime: String,
)
