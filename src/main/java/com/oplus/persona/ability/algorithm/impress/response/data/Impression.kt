/*
 * Models one impression entry: id, content, primary category and update time are required, while
 * tags, second category, its emoji and status are nullable and default to null, so callers may
 * omit them.
 */
package com.oplus.persona.ability.algorithm.impress.response.data

import androidx.annotation.Keep

@Keep
data class Impression(
    val id: Long,
    val content: String,
    val tags: List<ImpressionTag>? = null,
    val primaryCategory: String,
    val secondCategory: String? = null,
    val secondCategoryEmoji: String? = null,
    val updateTime: Long,
    val status: String? = null
) {
    override fun toString(): String {
        return "Impression(id=$id, content=$content, tags=$tags" +
                ", primaryCategory=$primaryCategory, secondCategory=$secondCategory" +
                ", secondCategoryEmoji=$secondCategoryEmoji, updateTime=$updateTime, status=$status)"
    }
}
