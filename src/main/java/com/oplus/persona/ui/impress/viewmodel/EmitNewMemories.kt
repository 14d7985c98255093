/*
 * Converts memory entities to UI items with processMemoryData, emits them to the LiveData scope,
 * then passes the same list to syncSelectedItems.
 */
package com.oplus.persona.ui.impress.viewmodel

import androidx.lifecycle.LiveDataScope
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.ui.impress.viewmodel.data.MemoryUIItem

private suspend fun AIImpressViewModel.emitNewMemories(
    scope: LiveDataScope<List<MemoryUIItem>>,
    memories: List<MemoryEntity>
) {
    val list = processMemoryData(memories)
    scope.emit(list)
    syncSelectedItems(list)
}
