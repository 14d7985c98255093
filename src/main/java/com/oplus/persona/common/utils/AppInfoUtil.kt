/*
 * Turns an installed package's launcher-activity icon into a square bitmap or drawable sized from
 * a dimension resource, optionally caching it as a PNG in the app cache directory named after the
 * app label. loadAppIcon drives the flow: it resolves the label, gets the icon from
 * findLauncherActivity (via queryLauncherActivities on a lazily fetched PackageManager), scales it
 * with scaleBitmap or drawableToBitmap, and writes or reads the cache file. loadDrawableIcon wraps
 * that result for views, while getAppName and getAppVersionName read package metadata, falling
 * back to null or "unknown" on failure.
 */
package com.oplus.persona.common.utils

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.JvmStatic

object AppInfoUtil {
    /**
     * Fetched on the first use of packageManager and reused after that; other lookups here go
     * through appContext.packageManager directly.
     */
    private val packageManagerLazy = lazy { createPackageManager() }

    @JvmStatic
    fun saveAppIconToCache(appInfo: AppInfo?) {
        if (appInfo == null) {
            return
        }
        // Acts only when an icon is present; without an app name there is no file name, so nothing
        // is written and the icon is kept.
        appInfo.appIcon?.let { icon ->
            val appName = appInfo.appName ?: return
            // Cache files are keyed by app label, so two apps with the same label share, and
            // overwrite, one file.
            val file = File(AppContextHolder.appContext.cacheDir, "$appName.png")
            FileOutputStream(file).use {
                icon.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            // Only the AppInfo's reference is cleared, so callers still holding the bitmap can
            // keep using it.
            appInfo.appIcon = null
        }
    }

    @JvmStatic
    fun toDrawable(bitmap: Bitmap): Drawable {
        return BitmapDrawable(AppContextHolder.appContext.resources, bitmap)
    }

    @JvmStatic
    fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap? {
        // Drawables without an intrinsic size cannot be rendered at their native size, so null is
        // returned.
        if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            return null
        } else {
            // Renders at the drawable's own size first and then resamples, so a 48x48 drawable
            // asked for at 32x32 ends up as a 32x32 bitmap.
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return scaleBitmap(bitmap, width, height)
        }
    }

    @JvmStatic
    suspend fun loadAppIcon(
        packageName: String,
        dimenRes: Int = R.dimen._32dp,
        saveToCache: Boolean = false,
    ): Bitmap? {
        try {
            // 获取应用图标
            val drawable = loadActivityIcon(packageName)
            // 获取应用名称
            val appName = getAppName(packageName)
            // An uninstalled package usually fails here first, since getAppName returns null on
            // any error.
            if (appName == null) {
                return null
            }
            PsnLog.debug("AppInfoUtils", "appName=$appName")
            val pngFile = File(AppContextHolder.appContext.cacheDir, "$appName.png")
            val dpSize =
                AppContextHolder.appContext.resources.getDimensionPixelSize(dimenRes)
            PsnLog.debug("AppInfoUtils", "dpSize = $dpSize")
            // With no launcher icon, a cached PNG is the only fallback, and only when the caller
            // asked for caching.
            if (drawable == null) {
                if (pngFile.isRegularFile && saveToCache) {
                    PsnLog.debug("AppInfoUtils", "decodeFile:" + pngFile.absolutePath)
                    return BitmapFactory.decodeFile(pngFile.absolutePath)
                }
                return null
            } else {
                val bitmap = if (drawable is BitmapDrawable) {
                    PsnLog.debug("AppInfoUtils", "BitmapDrawable")
                    scaleBitmap(drawable.bitmap, dpSize, dpSize)
                } else {
                    PsnLog.debug("AppInfoUtils", "drawableToBitmap")
                    drawableToBitmap(drawable, dpSize, dpSize)
                }
                // An existing cache file is never overwritten; a null bitmap from drawableToBitmap
                // still reaches saveAppIconToCache, which then writes nothing.
                if (pngFile.isRegularFile || !saveToCache) {
                    return bitmap
                }
                val appInfo = AppInfo(
                    appName,
                    bitmap
                )
                saveAppIconToCache(appInfo)

                return bitmap
            }
        } catch (e: Throwable) {
            // Any failure, including errors from decoding or scaling, yields null instead of
            // propagating.
            PsnLog.error(
                "getAppIcon",
                "getAppIcon failed, make sure ${packageName} is installed: $e"
            )
            return null
        }
    }

    @JvmStatic
    suspend fun loadDrawableIcon(packageName: String, dimenRes: Int): Drawable? {
        try {
            // Uses the default saveToCache=false, so this path never reads or writes the cache.
            val bitmap = loadAppIcon(packageName, dimenRes)
            return bitmap?.let {
                toDrawable(it)
            }
        } catch (e: Throwable) {
            PsnLog.error(
                "getDrawableIcon",
                "getDrawableIcon failed: $e"
            )
            return null
        }
    }

    @JvmStatic
    fun getAppName(packageName: String): String? {
        // Any lookup failure, such as a package that is not found, is logged and mapped to null.
        return try {
            val applicationInfo = AppContextHolder.appContext.packageManager.getApplicationInfo(
                packageName,
                0
            )
            AppContextHolder.appContext.packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: Throwable) {
            PsnLog.error("AppInfoUtils", "getAppName error:${e.message}")
            null
        }
    }

    private fun createPackageManager(): PackageManager {
        return AppContextHolder.appContext.packageManager
    }

    private val packageManager: PackageManager
        get() = packageManagerLazy.value

    @JvmStatic
    suspend fun loadActivityIcon(packageName: String, activityName: String = ""): Drawable? {
        findLauncherActivity(packageName, activityName)?.let {
            return it.loadIcon(packageManager)
        }
        return null
    }

    data class AppInfo(val appName: String? = null, var appIcon: Bitmap? = null)

    @JvmStatic
    fun getAppVersionName(): String {
        return try {
            val context = AppContextHolder.appContext
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName may be null, so both that case and any failure give "unknown".
            packageInfo.versionName ?: "unknown"
        } catch (e: Throwable) {
            PsnLog.error("AppInfoUtils", "getAppVersionName error:${e.message}")
            "unknown"
        }
    }

    @JvmStatic
    fun findLauncherActivity(packageName: String, activityName: String): ResolveInfo? {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            setPackage(packageName)
        }
        val activities = queryLauncherActivities(intent, 0)
        // An empty activityName picks the first launcher activity returned; otherwise the name
        // must equal the activity's full class name, and no match gives null.
        return if (activityName.isEmpty()) {
            activities.getOrNull(0)
        } else {
            activities.firstOrNull {
                it.activityInfo.name == activityName
            }
        }
    }

    @JvmStatic
    fun queryLauncherActivities(
        intent: Intent,
        flag: Int
    ): List<ResolveInfo> {
        return packageManager.queryIntentActivities(intent, flag)
    }

    @JvmStatic
    fun scaleBitmap(sourceBitmap: Bitmap, cx: Int, cy: Int): Bitmap {
        // A zero-sized source would give infinite scale factors, so it is returned unchanged.
        if (sourceBitmap.width == 0 || sourceBitmap.height == 0) {
            return sourceBitmap
        }
        // 创建一个新的空白Bitmap
        val output = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888)
        // 创建一个Canvas来绘制缩放后的图像
        val canvas = Canvas(output)

        // 创建一个Matrix和Paint
        val matrix = Matrix()
        // Width and height scale independently, so the aspect ratio is not kept: a 100x50 source
        // scaled to 32x32 uses 0.32 horizontally and 0.64 vertically.
        matrix.setScale(
            cx.toFloat() / sourceBitmap.width,
            cy.toFloat() / sourceBitmap.height
        )

        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }
        // 使用Canvas的drawBitmap方法绘制缩放后的图像
        canvas.drawBitmap(sourceBitmap, matrix, paint)
        return output
    }
}
