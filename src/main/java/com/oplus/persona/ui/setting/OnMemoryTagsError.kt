/*
 * Logs a memory-tag loading failure with its throwable; uiState is left unchanged.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.common.log.PsnLog

fun PersonaSettingViewModel.onMemoryTagsError(e: Throwable) {
    PsnLog.errorWithThrowable("PersonaSettingViewModel", "getMemoryTags error", e)
}
