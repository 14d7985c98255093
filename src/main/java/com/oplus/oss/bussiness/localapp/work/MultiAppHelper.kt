/*
 * Wraps the package manager and the multi-app manager to look up an app's alias for a user and its
 * uid.
 */
package com.oplus.oss.bussiness.localapp.work

import android.content.pm.PackageManager
import com.oplus.multiapp.OplusMultiAppManager

internal class MultiAppHelper(
    private val packageManager: PackageManager,
    private val multiAppManager: OplusMultiAppManager = OplusMultiAppManager.getInstance()
) {

    fun resolveAlias(pkg: String, userId: Int): String = multiAppManager.getMultiAppAlias(pkg, userId)

    /**
     * Returns null instead of throwing when the lookup fails, for example when the package is not
     * installed.
     */
    fun getUid(pkg: String): Int? = runCatching {
        packageManager.getApplicationInfo(pkg, 0).uid
    }.getOrNull()

}
