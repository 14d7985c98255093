package com.oplus.oss.config.persona

import com.oplus.oss.common.utils.ContextUtils
import com.oplus.persona.business.ipc.service.MainProcessInitializer

object PersonaManager {
    @JvmStatic
    fun init() {
        // Needs a context from ContextUtils, so that context must be available before init runs.
        MainProcessInitializer.initialize(ContextUtils.getContext())
    }
}
