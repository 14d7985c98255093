/*
 * Resets the impress tip by posting UpdateImpressTipItem(false, 0) while holding the view model's
 * mutex.
 */
package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.ui.impress.viewmodel.data.UpdateImpressTipItem
import kotlinx.coroutines.sync.withLock

suspend fun AIImpressViewModel.clearImpressTip() {
    mutex.withLock {
        _newImpressState.postValue(UpdateImpressTipItem(false, 0))
    }
}
