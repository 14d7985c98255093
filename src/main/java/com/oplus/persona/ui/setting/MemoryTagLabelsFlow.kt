/*
 * Adapts a flow of MemoryTagEntity lists into a flow of string lists by mapping each entity to its
 * tagContent, keeping order and size. Each upstream emission yields exactly one downstream list.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.impress.data.database.MemoryTagEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MemoryTagLabelsFlow(
    private val flow: Flow<List<MemoryTagEntity>>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(object : FlowCollector<List<MemoryTagEntity>> {
            override suspend fun emit(value: List<MemoryTagEntity>) {
                val labels = value.map {
                    it.tagContent
                }
                // An empty entity list is forwarded as an empty label list rather than skipped.
                collector.emit(labels)
            }
        })
    }
}
