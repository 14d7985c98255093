/*
 * While holding the mutex, sets the new-impression count in the tip state on the main thread, so
 * the value is assigned at once.
 */
package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.ui.impress.viewmodel.data.UpdateImpressTipItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun AIImpressViewModel.setNewImpressCountLocked(count: Int) {
    mutex.withLock {
        withContext(Dispatchers.Main) {
            // With no state yet, the copy starts from a default item, so the other fields keep
            // their defaults.
            val newImpressItem = _newImpressState.value ?: UpdateImpressTipItem()
            _newImpressState.value = newImpressItem.copy(newImpressCount = count)
        }
    }
}
