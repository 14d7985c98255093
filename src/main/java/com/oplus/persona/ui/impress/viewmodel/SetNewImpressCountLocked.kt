package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.ui.impress.viewmodel.data.UpdateImpressTipItem
import kotlinx.coroutines.sync.withLock

internal suspend fun AIImpressViewModel.setNewImpressCountLocked(count: Int) {
    mutex.withLock {
        val newImpressItem = _newImpressState.value ?: UpdateImpressTipItem()
        // Changes only newImpressCount and keeps the other tip fields as they are.
        _newImpressState.postValue(newImpressItem.copy(newImpressCount = count))
    }
}
