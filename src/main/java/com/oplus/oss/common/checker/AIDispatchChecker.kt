package com.oplus.oss.common.checker

import com.oplus.oss.common.utils.ContextUtils2
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.dynamicpermission.utils.PermissionUtil
import com.oplus.oss.server.AiSearchRequestHandler

class AIDispatchChecker : DispatchChecker {

    /**
     * Index availability is checked before permission, so an unavailable index returns false
     * without any permission lookup.
     */
    override fun canDispatch(resource: String): Boolean {
        val context = ContextUtils2.getContext()

        val aiAskSupported = DMPInfo.getInstance().isAiAskSupported()
        val isLlmSearchSupported = DMPInfo.getInstance().isLocalSearchLlmSupported()
        val handleCheckIndexAvailable =
            AiSearchRequestHandler.availability.handleCheckIndexAvailable()
        // Each refusal is logged under this class's tag with the resource name before returning
        // false.
        if (!handleCheckIndexAvailable) {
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
