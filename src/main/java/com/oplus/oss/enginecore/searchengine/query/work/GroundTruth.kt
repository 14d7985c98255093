/*
 * Gson-mapped record of one resource's text, its type and an optional doc id; every field may be
 * null.
 */
package com.oplus.oss.enginecore.searchengine.query.work

import com.google.gson.annotations.SerializedName

data class GroundTruth(
    @SerializedName("resource")
    val resource: String?,
    @SerializedName("textType")
    val textType: Int?,
    @SerializedName("text")
    val text: String?,
    @SerializedName("docId")
    val docId: Int? = null,
)
