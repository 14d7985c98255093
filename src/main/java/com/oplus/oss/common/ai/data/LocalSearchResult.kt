/*
 * Implements BaseLocalSearchResult from the JSON "event" and "data" keys; absent keys leave an
 * empty event and null data.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class LocalSearchResult(
    @SerializedName("event") override val event: String = "",
    @SerializedName("data") override val data: Data? = null,
) : BaseLocalSearchResult
