package com.oplus.oss.common.checker

import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.dynamicpermission.utils.PermissionUtil
import com.oplus.oss.server.AiSearchRequestHandler

class NoteTodoDispatchChecker : DispatchChecker {

    override fun canDispatch(resource: String): Boolean {
        if (!AiSearchRequestHandler.availability.isAiAskSupported()) {
            DmpLog.report("NoteTodoDispatchChecker", "noteTodo can't dispatch when aiAsk not supported")
            return false
        }
        else {
            val context = ContextUtils.getContext()
            // A null context short-circuits to denial before PermissionUtil is called.
            if (context == null || !PermissionUtil.isFullPermissionGranted(context, resource)) {
                DmpLog.report("NoteTodoDispatchChecker", "resource: [$resource] permission denied")
                return false
            }
        }
        return true
    }
}
