/*
 * Gson-mapped result whose event and data override BaseLocalSearchResult, with data typed as
 * DataV2; absent keys leave event empty and data null.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class LocalSearchResultV2(
    @SerializedName("event")
    override val event: String = "",
    @SerializedName("data")
    override val data: DataV2? = null
) : BaseLocalSearchResult
