/*
 * Gathers every launcher-visible app for the current user, plus the clone copies made by the
 * multi-app feature, into a GeneralDataCache of ResourceRecords. collectOnReadData calls
 * fetchInstalledPackages, which lists packages, hands each to processAndCachePackage, and then to
 * cacheAllMultiApps. buildMultiAppInfoJson turns each package into one JSON object per launcher
 * activity, carrying localized and pinyin names, app type, shortcuts, aliases and synonyms.
 * generateDataByJsonArray then stores each object under a non-negative hash of "package|activity".
 * Clone handling picks a per-UID API or a legacy single-clone path, and remembers that choice in a
 * volatile field. fetchAppInfoByPackageName runs the same build for a single package.
 */
package com.oplus.oss.bussiness.localapp.datacollector

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.os.UserHandle
import com.oplus.multiapp.OplusMultiAppManager
import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector
import com.oplus.oss.bussiness.framework.datacollector.DataSet
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.localapp.LauncherAppAliasUtil
import com.oplus.oss.common.utils.localapp.MultiAppHelper
import com.oplus.oss.common.utils.localapp.PinyinAbbrUtil
import com.oplus.oss.common.utils.localapp.SpecialLocaleUtil
import com.oplus.oss.config.rus.LocalAppSynonymsManager
import java.util.Locale
import kotlin.jvm.Volatile
import kotlin.sequences.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each collection or lookup call builds its own GeneralDataCache from mResourceId and mWorkName
 * and returns it. The only state kept between calls is the cached result of the multi-app API
 * check.
 */
class LocalAppDataCollector(resourceId: Int) : AbstractDataCollector(resourceId) {
    companion object {
        private const val TAG = "LocalAppDataCollector"

        /**
         * Used as a bit mask, not as a count. ANDing a hash with it clears the sign bit, so
         * identification hashes are never negative.
         */
        private const val POSITIVE_NUMBER = Int.MAX_VALUE
        private const val NO_RESULT = 0
        private const val EMPTY_INT = 0
        /**
         * A single space, not an empty string. Fields that fall back to this value therefore hold
         * " ", while formatShortcutValues yields "" for an empty list.
         */
        private const val EMPTY_STRING = " "
        private const val SEP = ", "
        private const val SEMICOLON = ";"
        private const val APP_ID = "appId"
        private const val UID = "uid"
        private const val USER_ID = "userId"
        private const val DEFAULT_TIME_VALUE = 0L

        private const val LAUNCHER_APPS_UNAVAILABLE = "LauncherApps service unavailable"
        private const val MULTIAPP_USER_HANDLE_UNAVAILABLE = "MultiAppUserHandle unavailable"
        private const val NO_MULTI_APPS_FOUND = "No created multi-apps found"
        private const val ERROR_PROCESSING_MULTI_APP = "Error processing multi-app"
        private const val FAILED_GET_APPINFO = "Failed to get appInfo for"
        private const val INVALID_MULTI_USER_ID = "Invalid multi-app userId for"
        private const val FAILED_PARSE_MULTI_USER_ID = "Failed to parse multi-app userId for"
        private const val APPINFO_UNAVAILABLE = "appInfo unavailable for multi-app"
        private const val NO_MULTI_APP_UIDS = "No multi-app uids found for"
    }

    /**
     * Marks the query finished only after the whole collection, clone entries included, has been
     * placed in the returned set.
     */
    override fun collectOnReadData(): DataSet<ResourceRecord> {
        val dataSet = fetchInstalledPackages()
        DmpLog.debug(
            TAG,
            "Final stats - Valid: ${dataSet.size()}, Invalid: ${dataSet.filteredCount}"
        )
        mQueryRequest.setFinished(true)
        return dataSet
    }

    /**
     * The primary user (id 0) lists packages through PackageManager. Any other user lists launcher
     * activities for its own UserHandle, falling back to PackageManager only when LauncherApps is
     * missing. Both paths end by adding clone entries.
     */
    @SuppressLint("ObsoleteSdkInt")
    fun fetchInstalledPackages(): DataSet<ResourceRecord> {
        val dataSet = GeneralDataCache(mResourceId, mWorkName)
        val context = ContextUtils.getContext()
        if (context == null) {
            DmpLog.error(TAG, "Context is null! Aborting collection")
            return dataSet
        }
        val packageManager = context.packageManager
        // Can be null, for example when the service is unavailable, and the branch below depends
        // on that.
        val launcherApps = context.getSystemService("launcherapps") as? LauncherApps
        val userId = getCurrentUserId()
        // getCurrentUserId also returns 0 when its reflective call fails, so that case follows the
        // primary-user path as well.
        if (userId == 0) {
            fetchUserInstalledPackages(packageManager).forEach { pkgInfo ->
                processAndCachePackage(packageManager, pkgInfo, dataSet, userId)
            }
            //缓存平行空间数据
            cacheAllMultiApps(context, packageManager, dataSet, userId)
            return dataSet
        }
        val userHandle = getUserHandle(userId)
        if(launcherApps != null) {
            // Yields one entry per launcher activity, not per package. Each entry's
            // ApplicationInfo is wrapped as a PackageInfo so processAndCachePackage can accept it.
            launcherApps.getActivityList(null , userHandle).forEach { launcherActivityInfo ->
                val pkgInfo = convertToPackageInfo(launcherActivityInfo.applicationInfo)
                processAndCachePackage(packageManager, pkgInfo, dataSet, userId)
            }
        }else {
            //fallback
            fetchUserInstalledPackages(packageManager).forEach { pkgInfo ->
                processAndCachePackage(packageManager, pkgInfo, dataSet, userId)
            }
        }
        //缓存平行空间数据
        cacheAllMultiApps(context, packageManager, dataSet, userId)
        return dataSet
    }

    /**
     * Builds a PackageInfo that has only packageName and applicationInfo set, which is all the
     * downstream builders read. Reflection is used here to write both fields. If that throws
     * IllegalArgumentException, a blank PackageInfo is returned, and its null applicationInfo
     * makes processAndCachePackage skip it.
     */
    private fun convertToPackageInfo(appInfo: ApplicationInfo): PackageInfo {
        return try {
            PackageInfo::class.java.newInstance().apply packageInfo@{
                PackageInfo::class.java.getDeclaredField("packageName").apply {
                    isAccessible = true
                    set(this@packageInfo, appInfo.packageName)
                }
                PackageInfo::class.java.getDeclaredField("applicationInfo").apply {
                    isAccessible = true
                    set(this@packageInfo, appInfo)
                }
            }
        } catch (e: IllegalArgumentException) {
            DmpLog.errorWithThrowable(TAG, "Error converting ApplicationInfo to PackageInfo", e)
            PackageInfo()
        }
    }

    /**
     * Packages with no ApplicationInfo are logged and skipped. Everything else is built for the
     * given user and added to dataSet with no userId, so the log name gets the "999" default.
     */
    private fun processAndCachePackage(
        pm: PackageManager,
        pkgInfo: PackageInfo,
        dataSet: DataSet<ResourceRecord>,
        userId: Int
    ) {
        val pkgName = pkgInfo.packageName
        if (pkgInfo.applicationInfo == null) {
            DmpLog.report(TAG, "Null ApplicationInfo: $pkgName")
            return
        }
        val newArray = buildMultiAppInfoJson(pm, pkgInfo, userId = userId)
        generateDataByJsonArray(pkgName, newArray, dataSet)
    }

    /**
     * Reflectively creates a UserHandle for the given id. If that fails for any reason, it uses
     * the calling process's own handle, so the activity list comes from this process's user
     * instead.
     */
    private fun getUserHandle(userId: Int): UserHandle {
        return runCatching {
            UserHandle::class.java.getConstructor(Int::class.java)
                .newInstance(userId)
        }.getOrElse {
            android.os.Process.myUserHandle()
        }
    }

    /**
     * 获取当前用户ID（0 为主用户）
     */
    fun getCurrentUserId(): Int {
        // Calls the hidden static UserHandle.myUserId through reflection. Only
        // IllegalArgumentException maps to 0; any other reflection failure propagates to the
        // caller.
        return try {
            val method = Class.forName("android.os.UserHandle")
                .getDeclaredMethod("myUserId")
            method.isAccessible = true
            method(null) as Int
        } catch (e: IllegalArgumentException) {
            DmpLog.errorWithThrowable(TAG, "Failed to fetch installed packages", e)
            0
        }
    }

    private fun fetchUserInstalledPackages(pm: PackageManager): List<PackageInfo> {
        return try {
            // GET_ACTIVITIES is the only flag requested, so the returned PackageInfos carry no
            // meta-data. isQuickApp re-queries for it when needed.
            pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()))
        } catch (e: IllegalArgumentException) {
            DmpLog.errorWithThrowable(TAG, "Failed to fetch installed packages", e)
            emptyList()
        }
    }

    /**
     * Tri-state: null means not checked yet, true means getMultiAppUids exists, and false means
     * use the legacy path. The value is set by the reflective check or by
     * markNewMultiAppApiUnavailable, and is never reset to null.
     */
    @Volatile
    private var cachedNewMultiAppApiAvailable: Boolean? = null

    /**
     * Reads the field once into a local so a concurrent write cannot change the answer between the
     * null check and the return. Two threads may both run the reflective check, but both store the
     * same result.
     */
    private fun isNewMultiAppApiAvailable(): Boolean {
        val cached = cachedNewMultiAppApiAvailable
        if (cached != null) return cached
        val available = runCatching {
            OplusMultiAppManager::class.java.getMethod("getMultiAppUids", String::class.java)
        }.isSuccess
        cachedNewMultiAppApiAvailable = available
        return available
    }

    /**
     * Called when the method was present for reflection but failed when linked at call time. Once
     * the flag is false, later collections go straight to the legacy path.
     */
    private fun markNewMultiAppApiUnavailable() {
        cachedNewMultiAppApiAvailable = false
    }

    /**
     * Runs only when MultiAppHelper reports multi-app support. It walks MultiAppHelper's list of
     * cloned package names and emits one entry set per clone UID. A failure on one package is
     * logged and the loop moves on to the next.
     */
    private fun cacheAllMultiApps(
        context: Context,
        pm: PackageManager,
        dataSet: DataSet<ResourceRecord>,
        userId: Int,
    ) {
        if (!MultiAppHelper.getInstance().isMultiAppSupported()) return

        if (!isNewMultiAppApiAvailable()) {
            cacheAllMultiAppsLegacy(context, pm, dataSet, userId)
            return
        }

        val launcherApps = context.getSystemService("launcherapps") as? LauncherApps
        if (launcherApps == null) {
            DmpLog.error(TAG, LAUNCHER_APPS_UNAVAILABLE)
            return
        }
        val multiUserHandle = OplusMultiAppManager.getInstance().getMultiAppUserHandle()
        if (multiUserHandle == null) {
            DmpLog.error(TAG, MULTIAPP_USER_HANDLE_UNAVAILABLE)
            return
        }
        val packageNames = MultiAppHelper.getInstance().getAppList(NO_RESULT)
        if (packageNames.isNullOrEmpty()) {
            DmpLog.report(TAG, NO_MULTI_APPS_FOUND)
            return
        }

        for (packageName in packageNames) {
            try {
                processPackageForAllMultiUids(packageName, pm, launcherApps, multiUserHandle, userId, dataSet)
            } catch (e: NoSuchMethodError) {
                DmpLog.reportWithThrowable(TAG, "Multi-app UID API missing, fallback to legacy", e)
                markNewMultiAppApiUnavailable()
                cacheAllMultiAppsLegacy(context, pm, dataSet, userId)
                return
            } catch (t: Throwable) {
                DmpLog.errorWithThrowable(TAG, "$ERROR_PROCESSING_MULTI_APP $packageName", t)
            }
        }
    }

    /**
     * Assumes one clone per package. Every record gets the package name with suffix "999" and the
     * alias from MultiAppHelper. Records are logged with user id 999, whatever the clone's real
     * user is.
     */
    private fun cacheAllMultiAppsLegacy(
        context: Context, pm: PackageManager, dataSet: DataSet<ResourceRecord>, userId: Int,
    ) {
        val launcherApps = context.getSystemService("launcherapps") as? LauncherApps
        if (launcherApps == null) {
            DmpLog.error(TAG, LAUNCHER_APPS_UNAVAILABLE)
            return
        }
        val multiUserHandle = OplusMultiAppManager.getInstance().getMultiAppUserHandle()
        if (multiUserHandle == null) {
            DmpLog.error(TAG, MULTIAPP_USER_HANDLE_UNAVAILABLE)
            return
        }
        val packageNames = MultiAppHelper.getInstance().getAppList(NO_RESULT)
        for (packageName in packageNames) {
            try {
                // Reads the ApplicationInfo as seen by the multi-app user handle, so the clone's
                // own flags are what reach determineIsSystemApp.
                val appInfo = launcherApps.getApplicationInfo(packageName, 0, multiUserHandle)
                if (appInfo == null) {
                    DmpLog.error(TAG, "$APPINFO_UNAVAILABLE $packageName")
                    continue
                }
                val alias = MultiAppHelper.getInstance().getAlias(packageName)
                val array = buildMultiAppInfoJson(
                    pm, convertToPackageInfo(appInfo), isMultiApp = true,
                    multiAppAlias = alias, extraPkgNameSuffix = "999", userId = userId
                )
                generateDataByJsonArray(packageName, array, dataSet, userId = 999)
            } catch (t: Throwable) {
                DmpLog.errorWithThrowable(TAG, "$ERROR_PROCESSING_MULTI_APP $packageName", t)
            }
        }
    }

    /**
     * For each clone UID of one package, derives the clone user id and reads the clone's
     * ApplicationInfo. It then builds records whose package name and identification carry that
     * user id as a suffix, so each clone hashes apart from the main app and from other clones.
     */
    private fun processPackageForAllMultiUids(
        packageName: String,
        pm: PackageManager,
        launcherApps: LauncherApps,
        multiUserHandle: UserHandle,
        userId: Int,
        dataSet: DataSet<ResourceRecord>,
    ) {
        val oplusManager = OplusMultiAppManager.getInstance()
        val multiUids: List<Int>? = oplusManager.getMultiAppUids(packageName)
        if (multiUids.isNullOrEmpty()) {
            DmpLog.report(TAG, "$NO_MULTI_APP_UIDS $packageName")
            return
        }
        // The package's appId (its uid without the user part) is what parseMultiAppUserId strips
        // from each multi-app uid. If it cannot be read, this package gets no clone entries at all.
        val packageUid: Int = try {
            // The base ApplicationInfo is read for the calling user. UserHandle.getAppId strips
            // the user part, so it does not matter which user the lookup used.
            UserHandle.getAppId(pm.getApplicationInfo(packageName, 0).uid)
        } catch (t: Throwable) {
            DmpLog.errorWithThrowable(TAG, "$FAILED_GET_APPINFO $packageName", t)
            return
        }

        for (multiUid in multiUids) {
            // A null result means the uid could not be parsed. That uid is skipped, and the other
            // uids of the same package are still processed.
            val multiUserId = parseMultiAppUserId(multiUid, packageUid, packageName) ?: continue
            // A non-positive result would make the suffix look like a main-user package, so it is
            // rejected.
            if (multiUserId <= 0) {
                DmpLog.report(TAG, "$INVALID_MULTI_USER_ID $packageName,  uid $multiUid,  appId $packageUid")
                continue
            }
            val multiApplicationInfo: ApplicationInfo? = runCatching {
                // The same multi-app user handle is used for every uid of the package, so clones
                // differ only in their suffix and alias, not in the ApplicationInfo read here.
                launcherApps.getApplicationInfo(packageName, 0, multiUserHandle)
            }.getOrNull()
            if (multiApplicationInfo == null) {
                DmpLog.error(TAG, "$APPINFO_UNAVAILABLE $packageName,  userId $multiUserId")
                continue
            }
            val alias = oplusManager.getMultiAppAlias(packageName, multiUserId)
            val array = buildMultiAppInfoJson(
                pm, convertToPackageInfo(multiApplicationInfo), isMultiApp = true,
                multiAppAlias = alias, extraPkgNameSuffix = multiUserId.toString(), userId = userId
            )
            generateDataByJsonArray(packageName, array, dataSet, userId = multiUserId)
        }
    }

    /**
     * Works on decimal text. It removes every match of the appId digits from the uid's digits and
     * parses what is left. Example: uid 99910234 with appId 10234 leaves "999", which gives 999.
     * If uid equals appId, the empty remainder fails toInt and null is returned. If the digits do
     * not appear, the whole uid is returned unchanged.
     */
    private fun parseMultiAppUserId(uid: Int, appId: Int, packageName: String): Int? {
        return runCatching {
            val uidStr = uid.toString()
            val appIdStr = appId.toString()
            if (uidStr.contains(appIdStr)) {
                uidStr.replace(appIdStr.toRegex(), "").toInt()
            } else {
                uid
            }
        }.getOrElse {
            DmpLog.report(TAG, "$FAILED_PARSE_MULTI_USER_ID $packageName: $uid")
            null
        }
    }


    /**
     * Adds each JSON object that has an identificationHash to dataSet under that hash. Objects
     * without one are reported and dropped. userId only shapes the log text, where null is shown
     * as "999".
     */
    private fun generateDataByJsonArray(
        pkgName: String, array: JSONArray, dataSet: DataSet<ResourceRecord>, userId: Int? = null
    ) {
        val logPkgName = pkgName + (userId?.toString() ?: "999")
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            if (item.has("identificationHash")) {
                val hashCompose = item.getInt("identificationHash")
                dataSet.add(hashCompose, ResourceRecord(mResourceId, item))
                DmpLog.debug(TAG, "Cached multi-app: $logPkgName")
            } else {
                DmpLog.report(TAG, "No identificationHash(multi): $logPkgName")
            }
        }
    }

    /**
     * Returns an empty array when there is no Context or when the package has no launcher
     * activity. Otherwise it returns one object per launcher activity. Launcher activities and the
     * launch action are queried by the plain package name in the caller's user, even for clones.
     * The suffixed name is used only for packageName and the identification hash.
     */
    private fun buildMultiAppInfoJson(
        pm: PackageManager,
        pkgInfo: PackageInfo,
        isMultiApp: Boolean = false,
        multiAppAlias: String? = null,
        extraPkgNameSuffix: String = "",
        userId: Int = getCurrentUserId()
    ): JSONArray {
        val applicationInfo = pkgInfo.applicationInfo
        val pkgName = pkgInfo.packageName
        // The suffix is added only for clone builds with a non-empty suffix, so the main app's
        // records keep the bare package name. Example: "pkg" with suffix "999" becomes "pkg999".
        val combinePkgName = if(isMultiApp &&  extraPkgNameSuffix.isNotEmpty()) pkgName + extraPkgNameSuffix else pkgName
        val context = ContextUtils.getContext() ?: return JSONArray()
        val labelRes = applicationInfo?.labelRes ?: EMPTY_INT
        //查询到的应用名
        val otherName = if (isMultiApp) multiAppAlias ?: "" else getOtherName(pkgName, userId)
        //启动界面的应用名列表
        val launcherActivitys =  getAllLauncherActivitiesJson(pm, pkgName)
        if (launcherActivitys.isEmpty()) return JSONArray()

        val newArray = JSONArray()
        for ((activityLabelRes, activityAppName, mainActivity) in launcherActivitys) {
            val jsonObject = JSONObject()
            // Both branches give the same string when no suffix was added, because combinePkgName
            // then equals pkgName.
            val pair = if(isMultiApp) generateIdentification(combinePkgName, mainActivity) else generateIdentification(pkgName, mainActivity)
            val identificationValue = pair.first
            val identificationHash = pair.second
            // Prefers the activity's own label resource over the application's, so an app with
            // several launcher entries can get different localized names for each.
            val languageMap = getLocalizedNames(
                pkgName,
                activityLabelRes,
                labelRes,
                activityAppName
            )

            jsonObject.put("appName", activityAppName)
            jsonObject.put("mainActivity", mainActivity)
            jsonObject.put("identificationValue", identificationValue)
            jsonObject.put("identificationHash", identificationHash)
            jsonObject.put("packageName", combinePkgName)
            jsonObject.put("actionName", getLaunchActivityAction(pm, pkgName))
            jsonObject.put("appType", detectAppType(context, pkgInfo))
            jsonObject.put("isSystemApp", determineIsSystemApp((applicationInfo)).toString())

            // Spreads the eight localized and pinyin keys directly into the record, next to the
            // fixed fields.
            for ((str, v1) in languageMap) {
                jsonObject.put(str, v1)
            }
            jsonObject.put("configSummary", getSummary(pkgName))
            jsonObject.put("appSort",  getAppSort(pkgName))
            jsonObject.put("appSimpleDesc", getAppSimpleDesc(pkgName))
            jsonObject.put("appCompleteDesc", getAppCompleteDesc(pkgName))

            val shortcutInfo = getShortcutInfo(context, pkgName)
            // Below API 35 getShortcutInfo returns an object without these keys, so optString
            // gives "". From API 35 up the values are ";"-wrapped lists or "".
            jsonObject.put("shortcutName", shortcutInfo.optString("name", ""))
            jsonObject.put("funIconRes", shortcutInfo.optString("funIconRes", ""))
            jsonObject.put("otherName", otherName)
            jsonObject.put("synonymsAppName", getSynonymsAppName(pkgName))

            newArray.put(jsonObject)
        }
        return newArray
    }

    private fun getSummary(pkgName: String): String {
        return EMPTY_STRING
    }

    private fun getAppCompleteDesc(pkgName: String): String {
        return EMPTY_STRING
    }

    private fun getAppSimpleDesc(pkgName: String): String {
        return EMPTY_STRING
    }

    private fun getAppSort(pkgName: String): String {
        return EMPTY_STRING
    }

    /**
     * Builds an identifier from the drawable's class and hashCode, not from its resource id.
     * Bitmap drawables use their bitmap's hashCode instead of the drawable's.
     */
    private fun getDrawableResName(drawable: Drawable): String {
        return when (drawable) {
            is BitmapDrawable -> "bitmap_${drawable.bitmap.hashCode()}"
            is VectorDrawable -> "vector_${drawable.hashCode()}"
            else -> "${drawable.javaClass.simpleName}_${drawable.hashCode()}"
        }
    }

    /**
     * A null LauncherApps, a missing icon, or an IllegalArgumentException or SecurityException
     * from the icon lookup all give a single space. getShortcutInfo then drops that value because
     * it is blank.
     */
    private fun getShortcutIconResName(launcherApps: LauncherApps?, shortcut: ShortcutInfo): String {
        return try {
            launcherApps?.getShortcutIconDrawable(shortcut, 0)?.let { drawable ->
                getDrawableResName(drawable)
            }
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: SecurityException) {
            null
        } ?: EMPTY_STRING
    }

    @SuppressLint("PrivateApi")
    private fun getShortcutList(context: Context, packageName: String): List<ShortcutInfo>? {
        return try {
            val valbeRenLauncherAppsManagerClass = Class.forName("android.content.pm.OplusLauncherAppsManager")
            val methodGetInstance = valbeRenLauncherAppsManagerClass.getDeclaredMethod("getInstance")
            val oplusInstance = methodGetInstance.invoke(null)
            val methodGetShortcuts = valbeRenLauncherAppsManagerClass.getDeclaredMethod(
                "getShortcutInfos", LauncherApps.ShortcutQuery::class.java, UserHandle::class.java
            )
            val shortcutQuery = LauncherApps.ShortcutQuery().apply {
                setPackage(packageName)
                setQueryFlags(11)
            }
            methodGetShortcuts.invoke(oplusInstance, shortcutQuery,  android.os.Process.myUserHandle()) as? List<ShortcutInfo>
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: NoSuchMethodException) {
            null
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalAccessException) {
            null
        } catch (e: java.lang.reflect.InvocationTargetException) {
            null
        }
    }

    /**
     * Joins the non-blank shortcut short labels and icon identifiers into ";"-wrapped strings.
     * Example: labels "Scan" and "Pay" give ";Scan;Pay;". The single-space defaults put first are
     * always overwritten, and an empty list becomes "".
     */
    private fun getShortcutInfo(context: Context, packageName: String): JSONObject {
        if (Build.VERSION.SDK_INT < 35) return JSONObject()
        val jsonObject = JSONObject()
        jsonObject.put("name", EMPTY_STRING)
        jsonObject.put("funIconRes", EMPTY_STRING)
        val names = mutableListOf<CharSequence>()
        val icons = mutableListOf<CharSequence>()
        val shortcutList = getShortcutList(context, packageName)
        // The query goes through the vendor manager, while icons go through the standard
        // LauncherApps service. If that service is missing, every icon comes back blank and is
        // left out.
        val launcherApps = context.getSystemService("launcherapps") as? LauncherApps
        shortcutList?.forEach { shortcut ->
            val name = shortcut.shortLabel?.toString() ?: EMPTY_STRING
            if (name.isNotBlank()) {
                names.add(name)
            }
            val funRes = getShortcutIconResName(launcherApps, shortcut)
            if (funRes.isNotBlank()) {
                icons.add(funRes)
            }
        }
        val joinToString = formatShortcutValues(names)
        jsonObject.put("name", joinToString)
        val joinToFunRes = formatShortcutValues(icons)
        jsonObject.put("funIconRes", joinToFunRes)
        return jsonObject
    }

    /**
     * Uses the same ";a;b;" wrapping as the shortcut fields, after dropping empty synonyms. No
     * synonyms, or an uninitialized manager (IllegalStateException), give a single space instead
     * of "".
     */
    private fun getSynonymsAppName(pkgName: String): String = try {
        val synonyms = LocalAppSynonymsManager.getInstance().localAppSynonymsConfig
            .getSynonymsByPackageName(pkgName).filter { it.isNotEmpty() }
        if (synonyms.isEmpty()) EMPTY_STRING else ";${synonyms.joinToString(";")};"
    } catch (ex: IllegalStateException) {
        DmpLog.errorWithThrowable(TAG, "LocalAppSynonymsManager not initialized for package: $pkgName", ex)
        EMPTY_STRING
    }

    /**
     * Adds a leading and a trailing ";" so that each value sits between separators. A list ["a"]
     * becomes ";a;".
     */
    private fun formatShortcutValues(funRes: List<CharSequence>): String {
        return if (funRes.isEmpty())  "" else ";${funRes.joinToString(";")};"
    }

    /**
     * Takes the title of the first alias whose pkg matches, out of the aliases listed for the
     * given user. A single space means no alias was found.
     */
    private fun getOtherName(pkgName: String,  userId: Int): String {
        return LauncherAppAliasUtil.queryAliases(userId).find { it.pkg == pkgName }?.title ?: EMPTY_STRING
    }

    private fun getLocalizedNames(
        pkgName: String, activityLabelRes:Int, mainLabelRes: Int, appName: String
    ): Map<String, String> {
        // An activity label resource of 0 means the activity has none, so the application's
        // labelRes is used. If both are 0, 0 is passed on to SpecialLocaleUtil.
        val labelRes = activityLabelRes.takeIf { it != 0 } ?: mainLabelRes
        val appNameCN = SpecialLocaleUtil.getLocalizedString(pkgName, Locale("zh", "CN"), labelRes)
        val appNameENG = SpecialLocaleUtil.getLocalizedString(pkgName, Locale("en", "US"), labelRes)
        val appNameHK = SpecialLocaleUtil.getLocalizedString(pkgName, Locale("zh", "HK"), labelRes)
        val appNameTW = SpecialLocaleUtil.getLocalizedString(pkgName, Locale("zh", "TW"), labelRes)
        val appNameUG = SpecialLocaleUtil.getLocalizedString(pkgName, Locale("ug", "CN"), labelRes)
        val engAppNameInitials = PinyinAbbrUtil.buildAbbreviation(appNameENG, pkgName)
        // Pinyin forms come from the zh-CN name when it is non-empty, otherwise from the resolved
        // activity label. The English initials come only from the en-US name.
        val fallbackName = appNameCN.ifEmpty { appName }
        val appNamePinyin = PinyinAbbrUtil.buildFirstMatch(pkgName, fallbackName)
        val appNamePinyinInitials = PinyinAbbrUtil.buildLowerMatch(pkgName, fallbackName)
        return mapOf(
            "appNameCN" to appNameCN,
            "appNameTW" to appNameTW,
            "appNameHK" to appNameHK,
            "appNameENG" to appNameENG,
            "appNameUG" to appNameUG,
            "engAppNameInitials" to engAppNameInitials,
            "appNamePinyin" to appNamePinyin,
            "appNamePinyinInitials" to appNamePinyinInitials
        )
    }

    /**
     * Returns the "package|activity" string together with its hashCode masked to non-negative.
     * Example: a hashCode of -5 masked with Int.MAX_VALUE gives 2147483643. Different strings can
     * share a hash, and that hash is the key used in dataSet.
     */
    private fun generateIdentification(pkgName: String, activityName: String): Pair<String, Int> {
        val pkg = pkgName
        val cls = activityName
        val s = "$pkg|$cls"
        val identificationHash = s.hashCode() and POSITIVE_NUMBER
        val identificationValue = s
        return identificationValue to identificationHash
    }

    /**
     * Lists the package's MAIN/LAUNCHER activities, each as a triple of label resource, resolved
     * label and class name. Entries without activityInfo are dropped. An empty result makes
     * buildMultiAppInfoJson emit nothing for the package.
     */
    private fun getAllLauncherActivitiesJson(pm: PackageManager, pkgName: String): List<Triple<Int, String, String>> {
        val mainIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(pkgName)
        return pm.queryIntentActivities(mainIntent, EMPTY_INT)
            .mapNotNull { resolveInfo ->
                val activityInfo = resolveInfo.activityInfo ?: return@mapNotNull null
                val appNameRes = activityInfo.labelRes
                val appName = resolveInfo.loadLabel(pm).toString()
                val activity = activityInfo.name.orEmpty()
                Triple(appNameRes, appName, activity)
            }
    }

    private fun getLaunchActivity(pm: PackageManager, pkgName: String): String? {
        return pm.getLaunchIntentForPackage(pkgName)?.component?.className
    }

    /**
     * Returns the first action of the intent filter that matched the first launcher activity.
     * GET_RESOLVED_FILTER is what fills resolveInfo.filter. No match, a missing filter, or any
     * caught exception all give an empty or blank string.
     */
    private fun getLaunchActivityAction(pm: PackageManager, pkgName: String): String {
        try {
            val resolveInfo = pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(pkgName),
                PackageManager.MATCH_DEFAULT_ONLY or PackageManager.GET_RESOLVED_FILTER
            ).firstOrNull() ?: return ""

            return resolveInfo.filter?.actionsIterator()?.asSequence()
                ?.firstOrNull() ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            DmpLog.errorWithThrowable(TAG, "Package not found: $pkgName", e)
            return EMPTY_STRING
        } catch (e: SecurityException) {
            DmpLog.errorWithThrowable(TAG, "Security exception for package: $pkgName", e)
            return EMPTY_STRING
        } catch (e: IllegalArgumentException) {
            DmpLog.errorWithThrowable(TAG, "Illegal argument for package: $pkgName", e)
            return EMPTY_STRING
        }
    }

    /**
     * Reads the application-level "quickapp" meta-data flag. PackageInfos built here usually lack
     * metaData, so it re-queries with GET_META_DATA. Any failure in that query counts as not a
     * quick app.
     */
    private fun isQuickApp(pkgInfo: PackageInfo): Boolean {
        val appMetaData = pkgInfo.applicationInfo?.metaData ?: runCatching {
            ContextUtils.getContext()?.packageManager
                ?.getApplicationInfo(pkgInfo.packageName, PackageManager.GET_META_DATA)?.metaData
        }.getOrNull()
        return appMetaData?.getBoolean("quickapp") ?: false
    }


    /**
     * Reads the "quickgame" flag from the meta-data of the resolved launcher activity, not the
     * application. A missing activity or meta-data counts as false.
     */
    private fun isQuickGame(context: Context, pkgInfo: PackageInfo): Boolean {
        val packageName = pkgInfo.packageName
        val launchIntent = Intent(Intent.ACTION_MAIN).apply {
            setPackage(packageName)
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        try {
            val resolver = context.packageManager.resolveActivity(
                launchIntent,
                PackageManager.ResolveInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
            return resolver?.activityInfo?.metaData?.getBoolean("quickgame", false) ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            DmpLog.errorWithThrowable(TAG, "Package not found: $packageName", e)
            return false
        } catch (e: SecurityException) {
            DmpLog.errorWithThrowable(TAG, "Security exception for package: $packageName", e)
            return false
        } catch (e: IllegalArgumentException) {
            DmpLog.errorWithThrowable(TAG, "Illegal argument for package: $packageName", e)
            return false
        }
    }

    /**
     * Quick app is checked before quick game, so a package flagged as both is reported as a quick
     * app. Everything else gets the plain app label.
     */
    private fun detectAppType(context: Context, pkgInfo: PackageInfo): String {
        return when {
            isQuickApp(pkgInfo) -> "快应用"
            isQuickGame(context, pkgInfo) -> "快游戏"
            else -> "应用"
        }
    }

    /**
     * A null ApplicationInfo counts as non-system. Updated system apps count as system, just like
     * preinstalled ones.
     */
    private fun determineIsSystemApp(appInfo: ApplicationInfo?): Boolean {
        val flags = appInfo?.flags ?: NO_RESULT
        return flags and ApplicationInfo.FLAG_SYSTEM != 0 || flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
    }

    /**
     * A clone's packageName may arrive with its numeric suffix, which is stripped before lookup.
     * Example: isMultiApp with id null uses code 999, so "pkg999" is looked up as "pkg" and
     * rebuilt as "pkg999". The user handle comes from the userHandle argument, else the multi-app
     * handle for clones, else the caller's own handle.
     */
    fun fetchAppInfoByPackageName(
        packageName: String, isMultiApp: Boolean = false, multiAppAlias: String? = null,
        id: Int? = null, userHandle: UserHandle? = null
    ): DataSet<ResourceRecord> {
        val dataSet = GeneralDataCache(mResourceId, mWorkName)
        val context = ContextUtils.getContext()
        if (context == null) {
            DmpLog.error(TAG, "Context is null! Aborting collection")
            return dataSet
        }
        val packageManager = context.packageManager
        val launcherApps = context.getSystemService("launcherapps") as? LauncherApps
        val multiAppCode = id ?: 999
        val pkgSuffix = if(isMultiApp) multiAppCode.toString() else ""
        val handle = userHandle ?: if(isMultiApp){
            OplusMultiAppManager.getInstance().getMultiAppUserHandle() ?: android.os.Process.myUserHandle()
        }else android.os.Process.myUserHandle()
        val userId = getCurrentUserId()
        try {
            val targetPkgName = if(isMultiApp) packageName.removeSuffix(pkgSuffix) else packageName
            // With LauncherApps the lookup uses the chosen user handle. Without it, PackageManager
            // looks in the caller's user, and the handle is ignored.
            val pkgInfo = if (launcherApps != null) {
                launcherApps.getApplicationInfo(targetPkgName, 0,  handle)?.let { convertToPackageInfo(it) }
            } else {
                packageManager.getPackageInfo(targetPkgName, PackageManager.GET_ACTIVITIES)
            }

            if (pkgInfo != null) {
                val  infoJsonArray = buildMultiAppInfoJson(
                    packageManager, pkgInfo, isMultiApp, multiAppAlias, pkgSuffix, userId)
                val multiUserId = if (isMultiApp) multiAppCode else null
                generateDataByJsonArray(targetPkgName, infoJsonArray, dataSet, multiUserId)
            } else{
                DmpLog.report(TAG, "Package not found: $packageName")
            }
        }catch (e: PackageManager.NameNotFoundException) {
            DmpLog.report(TAG, "Package not found: $packageName")
        }
        return dataSet
    }
}
