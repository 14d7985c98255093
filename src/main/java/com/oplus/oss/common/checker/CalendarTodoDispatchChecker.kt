/*
 * Allows a calendarTodo resource to be dispatched only when AI ask is supported and full
 * permission for it is held. The feature check comes first, so an unsupported device returns false
 * without any permission lookup.
 */
package com.oplus.oss.common.checker

import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.dynamicpermission.utils.PermissionUtil
import com.oplus.oss.server.AiSearchRequestHandler

class CalendarTodoDispatchChecker : DispatchChecker {

    override fun canDispatch(resource: String): Boolean {
        if (!AiSearchRequestHandler.availability.isAiAskSupported()) {
            DmpLog.report("CalendarTodoDispatchChecker", "calendarTodo can't dispatch when aiAsk not supported")
            return false
        }
        else {
            val context = ContextUtils.getContext()
            // A missing context is treated the same as a denied permission, so it is reported and
            // false is returned.
            if (context == null || !PermissionUtil.isFullPermissionGranted(context, resource)) {
                DmpLog.report("CalendarTodoDispatchChecker", "resource: [$resource] permission denied")
                return false
            }
        }
        return true
    }
}
