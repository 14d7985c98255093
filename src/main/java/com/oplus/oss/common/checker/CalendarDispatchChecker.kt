/*
 * Allows a calendar resource to be dispatched only when AI ask is supported and full permission
 * for it is held. Each failed check is logged with report and returns false, so permission is
 * never checked when AI ask is unsupported.
 */
package com.oplus.oss.common.checker

import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.dynamicpermission.utils.PermissionUtil
import com.oplus.oss.server.AiSearchRequestHandler

class CalendarDispatchChecker : DispatchChecker {

    override fun canDispatch(resource: String): Boolean {
        if (!AiSearchRequestHandler.availability.isAiAskSupported()) {
            DmpLog.report("CalendarDispatchChecker", "calendar can't dispatch when aiAsk not supported")
            return false
        }
        else {
            val context = ContextUtils.getContext()
            // A null context counts as denied, so the permission lookup never receives null.
            if (context == null || !PermissionUtil.isFullPermissionGranted(context, resource)) {
                DmpLog.report("CalendarDispatchChecker", "resource: [$resource] permission denied")
                return false
            }
        }
        return true
    }
}
