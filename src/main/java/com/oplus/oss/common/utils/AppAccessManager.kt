package com.oplus.oss.common.utils

import android.os.Bundle
import com.oplus.app.OPlusAccessControlManager
import com.oplus.os.OplusBuild
import com.oplus.oss.common.utils.ContextUtils.getContext
import com.oplus.oss.util.DebugLogger
import com.oplus.wrapper.os.SystemProperties
import com.oplus.wrapper.os.UserHandle
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 管理应用访问控制状态的单例对象
 */
object AppAccessManager {

    // 隐藏的应用包名集合（线程安全集合）
    private val hiddenApps: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()

    // 加密的应用包名集合（线程安全集合）
    private val encryptedApps: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()

    // 调试模式 flag，初始化自系统属性 debug.dmp.access
    private val isDebug = SystemProperties.getBoolean("debug.dmp.access", false)

    /**
     * Like the other property flags, this is read only once, so a later property change takes
     * effect only after the process restarts.
     */
    private val isRemoveOcrFilterTag = SystemProperties.getBoolean("dmp_remove_ocr_filter_tag", false)

    private val isDebugLogEnabled = SystemProperties.getBoolean("dmp_open_debug_log", false)

    // 需要拦截的包名列表
    private val intereptPackageNames = arrayListOf("com.coloros.filemanager","com.oneplus.filemanager") // 文件管理

    /**
     * 读取过滤标记
     * @param filterKey 过滤标记的键
     * @param bundle 包含过滤标记的Bundle
     * @return 是否已过滤
     */
    fun readFilterFlag(filterKey: String?, bundle: Bundle?): Boolean {
        if (filterKey == null) {
            DmpLog.report("AppAccessManager","filterKey is null")
            return false
        }
        // A null bundle or a missing key both give false.
        return bundle?.getBoolean(filterKey, false) ?: false
    }

    /**
     * 获取加密应用集合（线程安全）
     * @return 加密应用包名集合
     */
    fun getEncryptedApps(): Set<String> {
        // Returns the live set itself, so callers see later refresh changes.
        return encryptedApps
    }

    fun isDebugLogEnabled() : Boolean {
        return isDebugLogEnabled
    }

    fun isOcrFilterTagRemoved() : Boolean {
        return isRemoveOcrFilterTag
    }

    /**
     * 获取需要拦截的包名列表
     * @return 包名列表
     */
    fun getIntereptPackageNames() : ArrayList<String> {
        // Returns the same list that the intercept checks read.
        return intereptPackageNames
    }

    /**
     * 判断是否应该拦截指定包名的意图
     * @param pkg 应用包名
     * @return 如果应该拦截返回true，否则返回false
     */
    fun shouldIntercept(pkg: String) : Boolean {
        // 是需要拦截的包名，则进行拦截
        if (intereptPackageNames.contains(pkg)) return true
        // A listed file manager is intercepted even when hidden, while any other hidden or
        // encrypted package gives false even if it is installed.
        return !hiddenApps.contains(pkg) && !encryptedApps.contains(pkg) && isSupportedPackage(pkg)
    }

    /**
     * 判断包名是否包含指定的字符串
     * @param pkg 应用包名
     * @param caller 要查找的字符串
     * @return 如果包含返回true，否则返回false
     */
    fun isPackageMatching(pkg: String, caller: String) : Boolean {
        // This is a plain substring test, so pkg "com.abc" matches caller "com.a".
        return pkg.contains(caller)
    }

    /**
     * 判断是否应该拦截指定包名的意图（只排除隐藏的应用）
     * @param pkg 应用包名
     * @return 如果应该拦截返回true，否则返回false
     */
    fun shouldInterceptHidden(pkg: String) : Boolean {
        // 是需要拦截的包名，则进行拦截
        if (intereptPackageNames.contains(pkg)) return true
        // Unlike shouldIntercept, an encrypted package that is not hidden is still intercepted.
        return !hiddenApps.contains(pkg) && isSupportedPackage(pkg)
    }


    /**
     * 判断指定包名的应用是否可见（未隐藏且未加密）
     * @param pkg 应用包名
     * @return 如果可见返回true，否则返回false
     */
    fun isVisible(pkg: String) : Boolean {
        // Does not check whether the package is installed.
        return !hiddenApps.contains(pkg) && !encryptedApps.contains(pkg)
    }

    /**
     * 判断指定包名是否为支持的应用
     * @param pkg 应用包名
     * @return 如果支持返回true，否则返回false
     */
    fun isSupportedPackage(pkg: String) : Boolean {
        // With the debug property set, every package counts as supported.
        if (isDebug) return true
        if (intereptPackageNames.contains(pkg)) return true
        return PackageUtils.isPackageInstalled(getContext(), pkg)
    }

    /**
     * 当前版本是否支持CalendarTodo功能 1.是否OS16 2、查询日历和存储的支持标志
     * @return 如果当前版本支持CalendarTodo返回true，否则返回false
     */
    fun isCalendarTodoSupported() : Boolean {
        //1、检查OS版本
        if (Version(OplusBuild.VERSION.RELEASE) < Version("16.0.0")) {
            DmpLog.info("AppAccessManager", "current os version:${Version(OplusBuild.VERSION.RELEASE)} not support calendarTodo")
            return false
        }
        //2、查询日历和存储的支持标志
        val storeMeta = PackageUtils.getMetaData(getContext(), "com.android.providers.calendar")
        val calendarMeta = PackageUtils.getMetaData(getContext(), "com.coloros.calendar")

        val isStoreSupportCalendarTodo = storeMeta?.getBoolean("isSupportTask") ?: false
        val isCalendarSupportCalendarTodo = calendarMeta?.getBoolean("isSupportTask") ?: false

        DmpLog.info("AppAccessManager","isStoreSupportCalendarTodo = $isStoreSupportCalendarTodo  isCalendarSupportCalendarTodo = $isCalendarSupportCalendarTodo")

        return (isStoreSupportCalendarTodo && isCalendarSupportCalendarTodo)
    }

    /**
     * 刷新访问控制应用状态
     */
    fun refreshAccessControlApps() {
        val user = UserHandle.myUserId()

        // 根据用户ID确定访问控制用户ID
        val accessControlUser = if (user == 0) {
            // User 0 is queried as the current user, and any other user id is queried with the
            // fixed id 999.
            OPlusAccessControlManager.USER_CURRENT
        } else {
            999
        }

        // 获取加密应用信息并添加到集合
        val encryptMap = OPlusAccessControlManager.getInstance()
            .getAccessControlAppsInfo("type_encrypt", accessControlUser)
        // A null map leaves the set empty. Apps no longer listed are dropped in place, so readers
        // during a refresh never miss an app that stays encrypted or hidden.
        encryptedApps.retainAll(encryptMap?.keys ?: emptySet())
        encryptMap?.let { encryptedApps.addAll(it.keys) }

        // 获取隐藏应用信息并添加到集合
        val hiddenMap = OPlusAccessControlManager.getInstance()
            .getAccessControlAppsInfo("type_hide", accessControlUser)
        // Same retain-then-add update as the encrypted set. The two sets are updated one after the
        // other, so a reader can briefly see the new encrypted set next to the old hidden set.
        hiddenApps.retainAll(hiddenMap?.keys ?: emptySet())
        hiddenMap?.let { hiddenApps.addAll(it.keys) }

        // 输出调试日志
        DebugLogger.log("AppAccessManager", "invisibleMaps:$encryptMap, $hiddenMap")
    }
}
