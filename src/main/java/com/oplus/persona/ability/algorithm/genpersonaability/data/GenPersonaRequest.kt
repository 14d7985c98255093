/*
 * Bundles a request id, a type number and the source data list.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

@Keep
data class GenPersonaRequest(
    val requestID: String,
    val type: Int,
    val sourceDataList: List<SourceData>,
)
