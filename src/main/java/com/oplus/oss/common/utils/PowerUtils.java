/*
 * Reads device power state through the attached application context: battery level and status,
 * temperature, screen, keyguard and a power-save setting. Battery status and the fallback
 * temperature come from the sticky ACTION_BATTERY_CHANGED broadcast, obtained by registering a
 * null receiver, which returns the last broadcast without keeping a registration. The level checks
 * compare getBatteryLevel against fixed percentage thresholds.
 */
package com.oplus.oss.common.utils;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * 与手机自身状态相关的封装.
 */
public class PowerUtils {

    /**
     * Indexed by the BatteryManager status value, so position n holds the name for status n.
     */
    public static final String[] batteryStatusNames =
            {
                    "BATTERY_STATUS_INVALID(0)",
                    "BATTERY_STATUS_UNKNOWN(1)",
                    "BATTERY_STATUS_CHARGING(2)",
                    "BATTERY_STATUS_DISCHARGING(3)",
                    "BATTERY_STATUS_NOT_CHARGING(4)",
                    "BATTERY_STATUS_FULL(5)"
            };

    public static int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) ContextUtils.getContext()
                .getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager != null) {
            // With no BatteryManager the level is 0, which makes isLowPower true and the other
            // level checks false.
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        return 0;
    }

    public static String getBatteryStatusName(int status) {
        // Values outside 1..5 fall back to index 0, so -3 or 9 print BATTERY_STATUS_INVALID(0).
        if (status <= 0 || status >= batteryStatusNames.length) {
            status = 0;
        }
        return batteryStatusNames[status];
    }

    /**
     * 获取手机温度
     */
    public static int getTemperature() {
        float horaeTemperature = HoraeProxyUtil.getInstance().getSkinThermal();
        if (horaeTemperature > 0) {
            // Adding 0.5 before floor rounds half up: 36.5 gives 37 and 36.4 gives 36.
            int temperature = (int) Math.floor(horaeTemperature + 0.5);
            DmpLog.info("PowerUtils", "getHoraeTemperature:" + temperature);
            return temperature;
        } else {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = ContextUtils.getContext().registerReceiver(null, ifilter);

            int temperature = -1;
            if (batteryStatus != null) {
                temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            }
            // The extra is in tenths of a degree and integer division truncates: 365 gives 36, and
            // a missing value of -1 gives 0.
            int normalTemperature = temperature / 10;
            DmpLog.info("PowerUtils", "getBatteryTemperature:" + normalTemperature);
            return normalTemperature;
        }
    }

    /**
     * Checks whether super powersave mode is on or off
     */
    public static boolean isSuperPowerSaveMode() {
        ContentResolver contentResolver = ContextUtils.getContext().getContentResolver();
        // An absent setting reads as 0, so only a stored 1 counts as on.
        int enable = Settings.System.getInt(contentResolver, "super_powersave_mode_state", 0);
        return 1 == enable;
    }

    /**
     * 检查电池是否处于充电状态
     */
    public static boolean isCharging() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = ContextUtils.getContext().registerReceiver(null, ifilter);

        int status = 0;
        if (null != batteryStatus) {
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        }
        DmpLog.info("PowerUtils", "battery status: " + getBatteryStatusName(status));
        // A full battery is treated the same as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isExtraHighPower() {
        int battery = getBatteryLevel();
        int extraHighPowerValue = 80;
        DmpLog.info("PowerUtils", "isExtraHighPower, battery:" + battery + ", extra high power threshold:" + extraHighPowerValue);
        return battery >= extraHighPowerValue;
    }

    public static boolean isFullPower() {
        int battery = getBatteryLevel();
        int fullPowerValue = 100;
        DmpLog.info("PowerUtils", "isFullPower, battery:" + battery + ", full power threshold:" + fullPowerValue);
        // Only an exact 100 counts; 99 is false.
        return fullPowerValue == battery;
    }

    public static boolean isHighPower() {
        int battery = getBatteryLevel();
        int highPowerValue = 50;
        DmpLog.info("PowerUtils", "isHighPower, battery:" + battery + ", high power threshold:" + highPowerValue);
        return battery >= highPowerValue;
    }

    public static boolean isKeyguardLocked() {
        KeyguardManager manager = (KeyguardManager) ContextUtils.getContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        return manager.isKeyguardLocked();
    }

    public static boolean isLowPower() {
        int battery = getBatteryLevel();
        int lowPowerValue = 20;
        DmpLog.info("PowerUtils", "isLowPower, battery:" + battery + ", low power threshold:" + lowPowerValue);
        // Strictly below 20, so a level of exactly 20 is not low.
        return battery < lowPowerValue;
    }

    public static boolean isScreenOn() {
        PowerManager pw = (PowerManager) ContextUtils.getContext().
                getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off.
        return pw != null && pw.isInteractive();
    }

}
