package com.oplus.persona.common.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import com.oplus.persona.ability.algorithm.cardrecognize.AlbumCardDataMiningAbility
import com.oplus.persona.common.context.AppContextHolder

object BatteryUtils {
    private fun batteryIntent(): Intent? =
        AppContextHolder.appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    /** True when the level (a fraction, 0.6 for 60 %) is reached and, if asked, the device is charging. */
    fun checkBatteryCondition(isNeedInCharge: Boolean, allowLevel: Float): Boolean {
        val intent = batteryIntent() ?: return false
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        return (!isNeedInCharge || plugged) && level >= 0 && level.toFloat() / scale >= allowLevel
    }

    /** Whether the gallery full scan has stored its progress; [required] false skips the check. */
    fun isFullScanned(required: Boolean): Boolean =
        !required || AlbumCardDataMiningAbility.getLastDocId() >= 0
}

object ScreenStateChecker {
    /** targetState is "on" or "off". */
    fun check(targetState: String): Boolean {
        val pm = AppContextHolder.appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return (if (pm.isInteractive) "on" else "off").equals(targetState, ignoreCase = true)
    }
}

object TemperatureChecker {
    /** True when the battery temperature (°C) is below the allowed one. */
    fun check(allowTemperature: Float): Boolean {
        val intent = AppContextHolder.appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return false
        return intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f < allowTemperature
    }
}

object DateUtils {
    fun isToday(time: Long): Boolean = android.text.format.DateUtils.isToday(time)
}

object ProcessNameUtils {
    fun currentProcessName(context: Context): String? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        return am.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
    }
}

object NetworkUtil {
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Opens the system network settings. */
    fun openSettings(context: Context) {
        runCatching {
            context.startActivity(
                Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

object SearchResult {
    /** Retail demo (sale) mode of the device. */
    fun isSaleModeEnabled(context: Context): Boolean =
        android.provider.Settings.Global.getInt(context.contentResolver, "device_demo_mode", 0) == 1
}
