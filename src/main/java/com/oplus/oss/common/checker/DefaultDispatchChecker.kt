/*
 * Allows any resource to be dispatched when full permission for it is held, with no feature check.
 * A denial is logged at info level and returns false.
 */
package com.oplus.oss.common.checker

import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.dynamicpermission.utils.PermissionUtil

class DefaultDispatchChecker : DispatchChecker {
    override fun canDispatch(resource: String): Boolean {
        if (!PermissionUtil.isFullPermissionGranted(ContextUtils.getContext(), resource)) {
            DmpLog.info("DefaultDispatchChecker", "resource: [$resource] permission denied")
            return false
        }
        return true
    }
}
