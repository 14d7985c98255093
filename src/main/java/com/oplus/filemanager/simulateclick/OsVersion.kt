package com.oplus.filemanager.simulateclick

import com.oplus.os.OplusBuild

object OsVersion {
    fun getOsVersion(): Int {
        // Uses the OplusBuild value when that call succeeds. If it throws, falls back to the
        // ColorBuild value read by reflection, or 0.
        val osVersion = runCatching {
            if (SimulateClickCompat.isOrientationFlagSupported()) {
                OplusBuild.getOplusOSVERSION()
            } else {
                com.heytap.addon.os.OplusBuild.getOplusOSVERSION()
            }
        }
        // 旧系统通过反射读取 ColorOS 版本作为兜底值
        val colorOsVersion = runCatching {
            val colorBuildClass = Class.forName("com.color.os.ColorBuild")
            val methodName = "getColorOSVERSION"
            val method = colorBuildClass.getMethod(methodName)
            // The method is static, so the receiver argument is ignored. A result that is not an
            // Int becomes 0.
            method.invoke(colorBuildClass) as? Int
        }.getOrDefault(0) ?: 0
        return osVersion.getOrDefault(colorOsVersion)
    }
}
