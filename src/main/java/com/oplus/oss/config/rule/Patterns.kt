/*
 * Pairs a regex string with a time-sort method name, deserialized by Gson.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class Patterns(
    @SerializedName("regex") val regex: String,
    @SerializedName("timeSortMethod") val timeSortMethod: String,
)
