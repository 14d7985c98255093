/*
 * Filters data-change notifications on a background scope and asks for an update only when the
 * change came from the gallery.
 */
package com.oplus.persona.business.engine.digcardinfo.ipc.client.logic

import android.content.Context
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CardMiningDataChangedUseCase(
    private val asyncScope: CoroutineScope
) {
    companion object {
        private const val TAG = "CardMiningDataChangedUseCase"
    }

    fun execute(
        changeSource: String,
        requestUpdate: (Context) -> Unit
    ) {
        // execute returns at once; the source check and the callback both run inside the launched
        // coroutine, and the callback gets the application context.
        asyncScope.launch {
            if (changeSource != "gallery") {
                PsnLog.debug(TAG, "changeSource not match: $changeSource")
                return@launch
            }
            requestUpdate(AppContextHolder.appContext)
        }
    }
}
