/*
 * Decides whether travel collection is supported: it needs SDK level 36 or higher and both persona
 * flags from PersonaConfigRepositoryForDmp, and it logs all three inputs before combining them.
 */
package com.oplus.oss.util

import android.os.Build
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.persona.PersonaConfigRepositoryForDmp

object TravelCollectionUtil {

    @JvmStatic
    fun isTravelCollectionSupported(): Boolean {
        return try {
            val isOsSupport = Build.VERSION.SDK_INT >= 36

            // Both repository flags are read even when the OS check has already failed, so all
            // three values are logged.
            val isPersonaOpen = PersonaConfigRepositoryForDmp.isPersonaOpen()
            val isDeepThinkerOpen = PersonaConfigRepositoryForDmp.isDeepThinkerOpen()

            DmpLog.info(
                "TravelCollectionUtil",
                "isOsSupport: $isOsSupport isPersonaOpen: $isPersonaOpen isDeepThinkerOpen: $isDeepThinkerOpen"
            )

            // 系统版本满足 + Persona 开启 + DeepThinker 开启
            isOsSupport && isPersonaOpen && isDeepThinkerOpen
        } catch (e: Exception) {
            // 检测抛出异常时视为不支持
            false
        }
    }
}
