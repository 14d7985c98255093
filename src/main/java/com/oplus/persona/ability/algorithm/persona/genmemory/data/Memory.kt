/*
 * Carries one memory record: title and summary, timestamps with optional update, expiry and
 * deletion times, sources, lists of categories, entities, an embedding vector and optional maps.
 */
package com.oplus.persona.ability.algorithm.persona.genmemory.data

import androidx.annotation.Keep

@Keep
data class Memory(
    val id: String,
    val title: String,
    val summary: String,
    val originalTime: Long,
    val source: List<String>,
    val sourceId: String,
    val categories: List<List<String>>,
    val createdAt: Long,
    val entity: List<String>,
    val embedding: List<Float>,
    val updatedAt: Long?,
    val expirationDate: Long?,
    val deletedAt: Long?,
    val structuredAttributes: Map<String, Any>?,
    val otherInfo: Map<String, Any>?
)
