/*
 * Holds one query string; with no SerializedName, its JSON key follows the serializer's naming
 * policy.
 */
package com.oplus.oss.common.ai.data

data class QueryClassifyRequest(
    val query: String
)
