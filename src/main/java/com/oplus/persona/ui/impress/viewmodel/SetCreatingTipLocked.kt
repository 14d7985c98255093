/*
 * While holding the view model's mutex, posts a copy of the tip state with only its creating flag
 * changed.
 */
package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.ui.impress.viewmodel.data.UpdateImpressTipItem
import kotlinx.coroutines.sync.withLock

internal suspend fun AIImpressViewModel.setCreatingTipLocked(isCreating: Boolean) {
    mutex.withLock {
        val newImpressItem = _newImpressState.value ?: UpdateImpressTipItem()
        // postValue delivers the item to the main thread later, so an immediate read may still
        // return the old item.
        _newImpressState.postValue(newImpressItem.copy(isCreating = isCreating))
    }
}
