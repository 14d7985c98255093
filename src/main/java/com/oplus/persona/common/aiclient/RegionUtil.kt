/*
 * Reads device region, language and system properties, falling back to defaults instead of
 * throwing.
 */
package com.oplus.persona.common.aiclient

import android.annotation.SuppressLint
import com.oplus.persona.common.log.PsnLog
import com.oplus.wrapper.os.SystemProperties
import java.util.Locale

internal object RegionUtil {
    @JvmStatic
    @Suppress("TooGenericExceptionCaught")
    fun getRegion(): String {
        // Checks three region properties in order and then the default locale's country. Any
        // exception yields an empty string.
        try {
            var region = SystemProperties.get("persist.sys.oppo.region", "")
            if (region.isBlank()) {
                region = SystemProperties.get("persist.sys.oplus.region", "")
            }
            if (region.isBlank()) {
                region = SystemProperties.get("persist.sys.oem.region", "")
            }
            if (region.isBlank()) {
                region = Locale.getDefault().country
            }
            return region
        } catch (e: Exception) {
            return ""
        }
    }

    @JvmStatic
    fun getLanguage(): String? {
        return Locale.getDefault().language
    }

    @JvmStatic
    @SuppressLint("PrivateApi")
    fun getSystemProperty(property: String, default: String): String {
        return try {
            // Calls android.os.SystemProperties.get by reflection, passing the class itself as
            // receiver for the static method. Any reflection failure returns default.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)
            get.invoke(c, property, default) as String
        } catch (e: Exception) {
            PsnLog.instance.debug("RegionUtil", "getProperty exception: $e")
            default
        }
    }
}
