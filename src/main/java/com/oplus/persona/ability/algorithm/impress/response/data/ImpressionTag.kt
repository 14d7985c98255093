/*
 * Pairs a tag's text with an emoji string; both are required, non-null fields.
 */
package com.oplus.persona.ability.algorithm.impress.response.data

import androidx.annotation.Keep

@Keep
data class ImpressionTag(val text: String, val emoji: String) {
    override fun toString(): String {
        return "ImpressionTag(text=$text, emoji=$emoji)"
    }
}
