/*
 * Carries one request ID with the list of SourceData items it uploads.
 */
package com.oplus.persona.ability.algorithm.persona.genmemory.request

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData

/**
 * Keeps R8 or ProGuard shrinking from removing or renaming this class.
 */
@Keep
data class UpLoadSourceDataRequest(
    val requestID: String,
    val sourceDataList: List<SourceData>
)
