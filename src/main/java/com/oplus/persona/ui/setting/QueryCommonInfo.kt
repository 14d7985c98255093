/*
 * Queries a content provider through ContentResolver.call and turns the returned Bundle into a
 * CommonInfo status and data count. A null resolver, a null Bundle or any thrown error falls back
 * to a default CommonInfo, so callers always get a value.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog

fun PersonaSettingViewModel.queryCommonInfo(): PersonaSettingViewModel.CommonInfo {
    return try {
        AppContextHolder.instance.getAppContext().contentResolver?.call(
            PersonaSettingViewModel.commonInfoUri(),
            "query_personal_info_result",
            null,
            null
        )?.run {
            val status = getInt("status", 0)
            val dataCount = getInt("data_count", 0)
            // Status 1 maps to TO_BE_ADDED and 2 to TO_BE_UPDATED; any other value, including the
            // missing-key default 0, gives NONE.
            val commonInfoStatus = when (status) {
                1 -> PersonaSettingViewModel.CommonInfoStatus.TO_BE_ADDED
                2 -> PersonaSettingViewModel.CommonInfoStatus.TO_BE_UPDATED
                else -> PersonaSettingViewModel.CommonInfoStatus.NONE
            }
            PersonaSettingViewModel.CommonInfo(commonInfoStatus, dataCount).apply {
                PsnLog.info("PersonaSettingViewModel", "getCommonInfo: $this")
            }
        } ?: run {
            PsnLog.warn("PersonaSettingViewModel", "getCommonInfo is null")
            PersonaSettingViewModel.CommonInfo()
        }
    } catch (e: Throwable) {
        PsnLog.errorWithThrowable("PersonaSettingViewModel", "getCommonInfo error", e)
        PersonaSettingViewModel.CommonInfo()
    }
}
