/*
 * Reads a package's info from PackageManager and compares its version code with a required
 * minimum. isVersionSupported treats the null that getPackageInfoSafe returns for an empty name or
 * a package that is not found as "not supported".
 */
package com.oplus.oss.common.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import androidx.core.content.pm.PackageInfoCompat

/**
 * 应用版本兼容性检查工具类
 * 用于检测应用版本是否满足最低要求版本
 */
object AppVersionCompat {

    private const val TAG = "AppVersionCompat"

    /**
     * 安全获取包信息
     * @param context 应用上下文
     * @param pkgName 包名
     * @return 包信息对象（可能为null）
     */
    @JvmStatic
    @SuppressLint("WrongConstant")
    fun getPackageInfoSafe(context: Context, pkgName: String) : PackageInfo? {
        // An empty name returns null without asking PackageManager.
        if (TextUtils.isEmpty(pkgName)) return null
        var pkgInfo: PackageInfo? = null
        try {
            val packageManager: PackageManager = context.packageManager
            // Only NameNotFoundException is caught here; any other exception reaches the caller.
            pkgInfo = packageManager.getPackageInfo(
                pkgName, PackageManager.PackageInfoFlags.of(131072L))
        } catch (error: PackageManager.NameNotFoundException) {
            DmpLog.debugWithThrowable(TAG, "Get package [$pkgName] failed.", error)
        }

        return pkgInfo
    }

    /**
     * 检查指定应用版本是否满足最低版本
     *
     * @param context 应用上下文
     * @param minVersion 最低支持的版本号，负数时视为不满足
     * @param packageName 要检查的应用包名
     * @return true表示版本满足要求，false表示版本过低或应用未安装
     */
    @JvmStatic
    fun isVersionSupported(
        context: Context,
        minVersion: Long,
        packageName : String
    ): Boolean {
        // A negative minimum is always rejected, while 0 accepts any installed version.
        if (minVersion < 0) return false
        val systemcaredPackage = getPackageInfoSafe(context, packageName)
        if (systemcaredPackage == null) {
            DmpLog.debug(TAG, "pls check the app [$packageName] is installed")
            return false
        }
        // Uses the full long version code. With a minimum of 100, an installed 99 gives false and
        // 100 gives true.
        val currentVersionCode = PackageInfoCompat.getLongVersionCode(systemcaredPackage)
        if (currentVersionCode < minVersion) {
            DmpLog.debug(TAG, "[$packageName] version: $currentVersionCode not support")
            return false
        } else {
            return true
        }
    }
}
