/*
 * Describes one gallery item that Gson decodes from JSON; every property is nullable, so a missing
 * key yields null.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

data class GalleryMetaData(
    @SerializedName("chunkID") val chunkID: String?,
    @SerializedName("filename") val filename: String?,
    @SerializedName("location") val location: String?,
    @SerializedName("tags") val tags: String?,
    @SerializedName("path") val path: String?,
    @SerializedName("bucketName") val bucketName: String?,
    @SerializedName("datTaken") val dateTaken: String?
)
