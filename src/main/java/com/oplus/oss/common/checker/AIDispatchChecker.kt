package com.oplus.oss.common.checker

import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.dynamicpermission.utils.PermissionUtil

class AIDispatchChecker : DispatchChecker {

    /**
     * AI ask (or local LLM search) support is checked before permission, so a phone without it
     * returns false without any permission lookup.
     */
    override fun canDispatch(resource: String): Boolean {
        val context = ContextUtils.getContext()

        val aiAskSupported = DMPInfo.getInstance().isAiAskSupported()
        val isLlmSearchSupported = DMPInfo.getInstance().isLocalSearchLlmSupported()
        // Each refusal is logged under this class's tag with the resource name before returning
        // false.
        if (!aiAskSupported && !isLlmSearchSupported) {
            DmpLog.info(
                "AIDispatchChecker",
                "resource: [$resource] can't dispatch when aiAsk is disabled"
            )
            return false
        }
        else if (!PermissionUtil.isFullPermissionGranted(context, resource)) {
            DmpLog.info("AIDispatchChecker", "resource: [$resource] permission denied")
            return false
        }
        return true
    }
}
