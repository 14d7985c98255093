/*
 * Resolves display details for a package name: whether it is hidden for the current user, its
 * icon, label, theme colour and install state. It also converts drawables to bitmaps. The five
 * package constants get bundled icons, bundled names and fixed colour attributes. For other
 * packages, the icon and name fall back to a PackageManager lookup through getApplicationIcon or
 * getApplicationName. The object holds only constants. Package lookups catch NameNotFoundException
 * and return null or false, while getHideModeApps lets its errors through to isAppInHideMode,
 * which catches them.
 */
package com.oplus.oss.route.thirdapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.garberex.appcompat.contextutil.COUIContextUtil
import com.oplus.app.OPlusAccessControlManager
import com.oplus.filemanager.simulateclick.sdk.R
import com.oplus.oss.common.utils.DmpLog
import com.support.appcompat.R.attr

object ThirdAppHelper {
    /**
     * Log tag shared by every message in this object.
     */
    private const val TAG = "CommonUtil"
    /**
     * The five package constants below are compared ignoring case, and each selects a bundled
     * icon, a bundled name and a colour attribute in the getThirdApp methods.
     */
    private const val FEISHU_PKG: String = "com.ss.android.lark"
    private const val WECHAT_PKG: String = "com.tencent.mm"
    private const val DINGTALK_PKG: String = "com.alibaba.android.rimet"
    private const val WEWORK_PKG: String = "com.tencent.wework"
    private const val QQ_PKG: String = "com.tencent.mobileqq"


    @JvmStatic
    /**
     * 检查应用是否在隐私模式（隐藏）
     *
     * 该方法通过以下步骤判断应用是否隐藏：
     * 1. 获取当前设备上所有隐藏应用的列表
     * 2. 检查目标包名是否在隐藏应用列表中
     * 3. 对于在列表中的应用，检查其对应的标志位是否大于0
     *
     * @param packageName 需要检查的应用包名
     * @return 如果应用在隐私模式（隐藏）返回true，否则返回false
     *         注：如果隐藏应用列表为空或发生异常，将返回false
     */
    fun isAppInHideMode(packageName: String): Boolean {
        // The result stays false unless the map is non-empty and holds a positive flag. An absent
        // package, a null or zero flag, an empty map or any Throwable all report not hidden; for
        // example, flag 1 gives true and flag 0 gives false.
        var result = false
        try {
            val flagMap: Map<String, Int?> = getHideModeApps()
            if (flagMap.isNotEmpty()) {
                val flag = flagMap[packageName]
                result = flag != null && flag > 0 // 大于0说明是在隐私模式
                // This is logged only when the map has entries, so an empty map returns silently.
                DmpLog.info(
                    TAG, "checkAppInHideMode packageName $packageName, flag $flag, result " + result
                )
            }
        } catch (throwable: Throwable) {
            DmpLog.errorWithThrowable(
                TAG, "checkAppInHideMode error", throwable
            )
        }
        return result
    }


    @JvmStatic
    /**
     * 获取设备中设置了隐藏模式的应用列表
     *
     * 该方法通过 [OPlusAccessControlManager] 接口
     * 获取当前用户下所有被设置为隐藏模式的应用信息。
     *
     * 注意：
     * - 该方法返回的信息基于当前用户（[OPlusAccessControlManager.USER_CURRENT]）。
     *
     * @return 返回一个 [Map]，其中：
     *   - key 为应用的包名（[String]）
     *   - value 为隐藏模式标志位（[Int]）
     */
    fun getHideModeApps(): Map<String, Int> {
        // There is no exception handling here, so a failure from the access-control call reaches
        // the caller, and isAppInHideMode catches it. The "type_hide" type selects the hidden apps
        // for the current user.
        return OPlusAccessControlManager.getInstance().getAccessControlAppsInfo(
            "type_hide", OPlusAccessControlManager.USER_CURRENT
        )
    }

    @JvmStatic
    /**
     * 获取指定包名对应应用的图标。
     *
     * @param context 应用上下文（用于访问 PackageManager）
     * @param packageName 要获取图标的包名
     * @return 对应的应用图标 Drawable，如果获取失败则返回 null
     */
    fun getApplicationIcon(context: Context, packageName: String): Drawable? {
        val packageManager = context.packageManager
        try {
            // Only NameNotFoundException is caught, so other PackageManager errors propagate to
            // the caller.
            val packageInfo = packageManager.getPackageInfo(
                packageName, PackageManager.GET_META_DATA
            )
            // Returns null when the package info or its applicationInfo is null, and loadIcon uses
            // the same PackageManager.
            return packageInfo?.applicationInfo?.loadIcon(packageManager)
        } catch (e: PackageManager.NameNotFoundException) {
            DmpLog.errorWithThrowable(TAG, "getApplicationIconForPackage error, ", e)
            return null
        }
    }

    @JvmStatic
    /**
     * 获取指定包名对应应用的名称。
     *
     * @param context 应用上下文（用于访问 PackageManager）
     * @param packageName 要获取名称的包名
     * @return 应用的名称，如果获取失败则返回 null
     */
    fun getApplicationName(context: Context, packageName: String): String? {
        val packageManager = context.packageManager
        try {
            // Flags 0 are enough because only applicationInfo is read.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            return packageInfo?.applicationInfo?.let {
                // getApplicationLabel returns a CharSequence, which is flattened to a plain String
                // here, so any styling is lost.
                packageManager.getApplicationLabel(it).toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            DmpLog.errorWithThrowable(TAG, "getApplicationIconForPackage error, ", e)
            return null
        }
    }

    /**
     * 将 Drawable 对象转换为 Bitmap 对象。
     *
     * @param drawable 输入的 Drawable 对象，可以为 null。
     *                  该 Drawable 应该具有固有的宽度和高度（大于 0），以便可以正确转换为 Bitmap。
     * @return 转换后的 Bitmap 对象。如果输入的 Drawable 为 null 或其宽高无效，则返回 null。
     */
    @JvmStatic
    fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        // Drawables without an intrinsic size, such as plain colour drawables that report -1, give
        // null instead of a bitmap.
        if (drawable == null || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            return null
        }

        var bitmap: Bitmap? = null
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight

        if (width > 0 && height > 0) {
            // ARGB_8888 takes 4 bytes per pixel, so a 48 x 48 icon needs 9216 bytes and keeps its
            // transparency.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // This overwrites the bounds of the caller's drawable to fill the whole bitmap, and
            // the drawable keeps these bounds afterwards.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        }
        return bitmap
    }

    @JvmStatic
    /**
     * 根据第三方应用的包名获取对应的主题颜色。
     *
     * @param context 应用上下文，用于访问资源
     * @param sourcePackage 第三方应用的包名，例如 "com.ss.android.lark"、"com.tencent.mm" 等
     * @return 根据包名返回对应的颜色值（Int 类型）
     *
     * 支持的第三方应用类型：
     * - 飞书 (com.ss.android.lark)：couiColorMint
     * - 微信 (com.tencent.mm)：couiColorGreen
     * - QQ (com.tencent.mobileqq)：couiColorYellow
     * - 企业微信 (com.tencent.wework)：couiColorBlue
     * - 钉钉 (com.alibaba.android.rimet)：couiColorAzure
     * - 其他应用：默认返回 couiColorBlue
     *
     * 注意：
     * 1. 包名匹配时忽略大小写
     * 2. 使用 COUIContextUtil.getAttrColor() 获取实际的颜色值
     */
    fun getThirdAppColor(context: Context, sourcePackage: String): Int {
        // A theme attribute is chosen here, not a colour, and it becomes a colour only through the
        // call below using the given context.
        val colorAttr = when {
            sourcePackage.contentEquals(FEISHU_PKG, true) -> attr.couiColorMint
            sourcePackage.contentEquals(WECHAT_PKG, true) -> attr.couiColorGreen
            sourcePackage.contentEquals(QQ_PKG, true) -> attr.couiColorYellow
            sourcePackage.contentEquals(WEWORK_PKG, true) -> attr.couiColorBlue
            sourcePackage.contentEquals(DINGTALK_PKG, true) -> attr.couiColorAzure
            else -> attr.couiColorBlue
        }
        return COUIContextUtil.getAttrColor(context, colorAttr)
    }


    /**
     * 根据第三方应用的包名获取对应的应用图标。
     *
     * @param context 上下文信息，用于访问资源和包管理器。
     * @param sourcePackage 第三方应用的包名，用于标识具体的应用。
     * @return 返回对应应用的图标，如果未找到匹配的应用图标则返回通过默认方式获取的应用图标。
     */
    @JvmStatic
    @SuppressLint("UseCompatLoadingForDrawables")
    fun getThirdAppIcon(context: Context, sourcePackage: String): Drawable? {
        return when {
            // The five known packages use bundled drawables, so these icons appear even when the
            // app is not installed. getDrawable with a null theme does not apply the context's
            // theme.
            sourcePackage.contentEquals(FEISHU_PKG, true) -> context.resources.getDrawable(
                R.drawable.feishu_botton, null
            )
            sourcePackage.contentEquals(WECHAT_PKG, true) -> context.resources.getDrawable(
                R.drawable.wechat_botton, null
            )
            sourcePackage.contentEquals(QQ_PKG, true) -> context.resources.getDrawable(
                R.drawable.qq_botton, null
            )
            sourcePackage.contentEquals(WEWORK_PKG, true) -> context.resources.getDrawable(
                R.drawable.wework_botton, null
            )
            sourcePackage.contentEquals(DINGTALK_PKG, true) -> context.resources.getDrawable(
                R.drawable.dingtalk_botton, null
            )
            else -> {
                // Other packages fall back to the installed app's icon, which is null when the
                // package is missing.
                getApplicationIcon(context, sourcePackage)
            }
        }
    }




    /**
     * 根据包名获取对应的应用名称。
     *
     * 该函数支持获取微信、QQ、飞书、钉钉和企业微信的名称，
     * 当传入的包名不在上述列表中时，将通过包管理器尝试获取该应用的名称。
     *
     * @param context 用于访问资源和包管理器的上下文。
     * @param packageName 需要获取名称的应用包名。
     * @return 返回对应的应用名称，如果包名为空则返回空字符串，如果无法获取则返回 null。
     */
    @JvmStatic
    fun getThirdAppName(context: Context, packageName: String): String? {
        // Empty input returns an empty string while a failed lookup returns null, so callers can
        // tell the two cases apart.
        if (TextUtils.isEmpty(packageName)) {
            DmpLog.error(TAG, "getThirdAppNameForPackage packageName empty")
            return ""
        }

        return when {
            // equals with ignoreCase true matches the same way as contentEquals in the colour and
            // icon methods, and the names come from bundled strings.
            packageName.equals(FEISHU_PKG, true) -> context.getString(R.string.feishu_app_name)
            packageName.equals(WECHAT_PKG, true) -> context.getString(R.string.wechat_app_name)
            packageName.equals(DINGTALK_PKG, true) -> context.getString(R.string.dingtalk_app_name)
            packageName.equals(WEWORK_PKG, true) -> context.getString(R.string.wework_app_name)
            packageName.equals(QQ_PKG, true) -> context.getString(R.string.qq_app_name)
            else -> getApplicationName(context, packageName)
        }
    }


    /**
     * 检查指定包名的应用是否已安装
     * @param context 上下文对象
     * @param pkgName 要检查的应用包名
     * @return true表示已安装，false表示未安装
     */
    @JvmStatic
    fun isPackageInstalled(context: Context, pkgName: String): Boolean {
        // Flags 0 skip extra data, and only a thrown NameNotFoundException marks the package as
        // absent.
        val packageInfo = try {
            context.packageManager.getPackageInfo(pkgName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            DmpLog.error(TAG, "isPkgInstalled $pkgName" + "Not Found")
            null
        }
        return packageInfo != null
    }
}
