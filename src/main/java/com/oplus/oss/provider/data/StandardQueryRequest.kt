/*
 * Wraps a list of QueryCondition; the Builder appends conditions in call order and build snapshots
 * them.
 */
package com.oplus.oss.provider.data

import androidx.annotation.Keep

@Keep
data class StandardQueryRequest(
    val conditions: List<QueryCondition>
) {
    class Builder {
        val conditions = mutableListOf<QueryCondition>()

        fun addCondition(condition: QueryCondition): Builder{
            conditions.add(condition)
            return this
        }

        fun build(): StandardQueryRequest {
            // Copied, so later addCondition calls leave this request unchanged.
            return StandardQueryRequest(conditions.toList())
        }
    }
}
