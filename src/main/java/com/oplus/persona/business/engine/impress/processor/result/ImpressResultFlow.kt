/*
 * Broadcasts memory-entity lists through a shared flow without replay. emit suspends until the
 * current collectors receive each value, and values sent while no collector exists are lost.
 */
package com.oplus.persona.business.engine.impress.processor.result

import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

internal object ImpressResultFlow {

    private val events = MutableSharedFlow<List<MemoryEntity>?>()

    val eventFlow: SharedFlow<List<MemoryEntity>?> = events

    suspend fun emit(data: List<MemoryEntity>?) {
        events.emit(data)
    }
}
