/*
 * An id and content pair listed by DeleteImpressRequest.
 */
package com.oplus.persona.ability.algorithm.impress.request.update

import androidx.annotation.Keep

@Keep
data class DeleteImpression(
    val id: Long,
    val content: String
) {
    /**
     * Reveals only whether content is non-empty.
     */
    override fun toString(): String {
        return "DeleteImpression(id=$id, content is not empty: ${content.isNotEmpty()})"
    }
}
