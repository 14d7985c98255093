package com.oplus.oss.common.utils.localapp

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import java.util.Locale

/**
 * Utility object for handling special locale operations and package management
 */
object SpecialLocaleUtil {
    private const val TAG = "SpecialLocaleUtil"
    /**
     * Fetched once at object initialization, so the ContextUtils context must be available before
     * first use.
     */
    private val packageManager = ContextUtils.getContext().packageManager

    /**
     * Retrieves a localized string from a specified package for a given locale.
     *
     * @param pkgName Package name of the target application
     * @param locale Target locale for string localization
     * @param resId Resource ID of the string to localize
     * @return Localized string or empty string if retrieval fails
     */
    @JvmStatic
    fun getLocalizedString(pkgName: String, locale: Locale, resId: Int): String {
        // 0 is never a valid resource ID, so no lookup is attempted.
        if (resId == 0) return ""

        return try {
            val resources = packageManager.getResourcesForApplication(pkgName)
            var localizedString: String

            // 保存原始的 locale
            var currentConfiguration: Configuration?
            var currentLocale: Locale? = null
            resources.let {
                // The target package's Resources is switched to the requested locale only long
                // enough to read the string.
                currentConfiguration = it.configuration
                currentLocale = currentConfiguration?.locale
                currentConfiguration?.locale = locale
                it.updateConfiguration(currentConfiguration, null)
                localizedString = try {
                    it.getString(resId)
                } finally {
                    // 恢复之前配置的 location
                    // Restores the previous locale so later reads from these Resources are unaffected.
                    currentConfiguration?.locale = currentLocale
                    it.updateConfiguration(currentConfiguration, null)
                }
            }

            localizedString
        } catch (e: PackageManager.NameNotFoundException) {
            // An uninstalled package yields an empty string.
            DmpLog.errorWithThrowable(TAG, "Package $pkgName not installed", e)
            ""
        } catch (ex: Resources.NotFoundException) {
            DmpLog.debug(TAG, "${ex.message}")
            ""
        }
    }
}
