/*
 * One recommended query with its ground-truth messages and an optional click outcome and time.
 * Equality and hashing use only the query text, so two instances with different click data count
 * as equal.
 */
package com.oplus.oss.enginecore.searchengine.query.work

import com.google.gson.annotations.SerializedName
import java.util.Objects

class RecommendQuery(
    @SerializedName("query")
    val query: String,
    @SerializedName("groundTruthMsgs")
    var groundTruthMsgs: MutableList<GroundTruth>?,
    @SerializedName("click")
    var click: Boolean? = null,
    @SerializedName("timeStamp")
    var timeStamp: Long? = null,
) {
    /**
     * Builds a new list with the new entries first and the existing ones after, then replaces the
     * reference. Empty input leaves the list as it was, even when it is null; duplicates are kept.
     */
    fun addGroundTruths(groundTruths: List<GroundTruth>) {
        if (groundTruths.isEmpty()) {
            return
        }
        val gt = mutableListOf<GroundTruth>()
        gt.addAll(groundTruths)
        groundTruthMsgs?.forEach { gt.add(it) }
        this.groundTruthMsgs = gt
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass instance is never equal.
        if (other == null || RecommendQuery::class.java != other.javaClass) return false
        val that: RecommendQuery = other as RecommendQuery
        return query == that.query
    }

    override fun hashCode(): Int {
        return Objects.hash(query)
    }

    override fun toString(): String {
        return "RecommendQuery(query=$query, groundTruthMsgs=$groundTruthMsgs, click=$click, timeStamp=$timeStamp)"
    }
}
