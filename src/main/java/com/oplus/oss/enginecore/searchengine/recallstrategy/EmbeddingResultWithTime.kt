/*
 * Carries an optional embedding vector together with how long computing it took.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.common.ai.ability.LocalSearchClientImpl

data class EmbeddingResultWithTime(
    val result: LocalSearchClientImpl.EmbeddingVector?,
    val embeddingTime: Long
)
