/*
 * Pairs a strategy name with its target fields, as mapped from JSON.
 */
package com.oplus.oss.server.search

import com.google.gson.annotations.SerializedName

data class MixSearchParam(@SerializedName("strategy") var searchStrategy: String, @SerializedName("fields") var searchField: List<String>)
