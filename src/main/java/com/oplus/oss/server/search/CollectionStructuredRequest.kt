/*
 * Holds a collection query, built from the queryType and collectionName entries of the structured
 * request info.
 */
package com.oplus.oss.server.search

import com.google.gson.annotations.SerializedName

data class CollectionStructuredRequest(
    @SerializedName("queryType")
    val queryType: String,
    @SerializedName("collectionName")
    val collectionName: String
) :
    StructuredRequest
