/*
 * Logs a warning that the account is null, then emits an empty memory list into the given LiveData
 * scope, so observers still get a value.
 */
package com.oplus.persona.ui.impress.viewmodel

import androidx.lifecycle.LiveDataScope
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.viewmodel.data.MemoryUIItem

private suspend fun AIImpressViewModel.emitEmptyMemories(scope: LiveDataScope<List<MemoryUIItem>>) {
    PsnLog.w("ai.engine.business.impress.AIImpressViewModel", "account == null")
    val list: List<MemoryUIItem> = emptyList()
    scope.emit(list)
}
