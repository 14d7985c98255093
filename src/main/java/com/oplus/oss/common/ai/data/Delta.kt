/*
 * Maps the JSON "content" key to a string, which stays empty when the key is absent.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class Delta(
    @SerializedName("content") val content: String = "",
)
