/*
 * Looks up a system service binder by name only when the OplusBuild SDK is at least 26.1 or
 * unknown; otherwise it returns null, and if the lookup throws it logs the error and returns null.
 */
package com.oplus.persona.common.os

import android.os.IBinder
import com.oplus.persona.common.log.PsnLog
import com.oplus.wrapper.os.ServiceManager

/**
 * ServiceManager Wrapper
 *
 */
object ServiceManagerWrapper {

    private const val TAG = "ServiceManagerWrapper"

    /**
     * 通过服务的名称查找服务
     *
     * @param name 服务名
     * @return 该服务的[IBinder]对象
     */
    @JvmStatic
    fun checkService(name: String?): IBinder? = runCatching {
        if (OplusVersionChecker.isVersionAtLeast(26, 1)) {
            ServiceManager.checkService(name)
        } else {
            null
        }
    }.onFailure {
        PsnLog.instance.errorWithThrowable(TAG, "checkService, e:", it)
    }.getOrNull()
}
