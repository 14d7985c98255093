/*
 * Compares current battery level and temperature from PowerUtils against baselines saved by
 * recordBatteryLevel and recordTemperature, and a work count against a limit. The baselines are
 * static and start at 0, so they must be recorded before the matching check. When a check is not
 * exceeded, the measured difference or count is added as BuriedManager extra info.
 */
package com.oplus.oss.bussiness.framework;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.PowerUtils;

import java.util.Locale;

/**
 * 执行任务条件管理类
 * 电量/温度/任务数等
 */
public class ExecTaskConditionManager {

    private static final String TAG = "ExecTaskConditionManager";

    /*上一次记录的电池电量*/
    public static int batteryLevelPre;

    /*上一次记录的温度*/
    public static int temperaturePre;

    /**
     * 电池电量已消耗上限
     * @param batteryDecreased 期望消耗电量百分比
     * @return true 电量超出预期 false 未超出预期
     */
    public static boolean isBatteryConsumeOver(int batteryDecreased) {
        int batteryLevel = PowerUtils.getBatteryLevel();
        // Example: baseline 80, current 74, limit 5 gives decreased 6 > 5, so true. A level that
        // rose gives a negative value and false.
        int decreased = batteryLevelPre - batteryLevel;
        boolean isOver = decreased > batteryDecreased;

        DmpLog.info(TAG, String.format("battery level pre:[%d] cur:[%d] consume:[%d]",
                batteryLevelPre, batteryLevel, decreased));

        if (!isOver) {
            BuriedManager.getInstance().addExtraInfo("isCancelAllTask2:" + decreased);
        }
        return isOver;
    }

    /**
     * 当前已做任务数/上限
     * @param workNum   任务计数值
     * @param workLimit 做全量/分批的上限
     * @return true 任务超过上限  false 未超过上限
     */
    public static boolean isWorkLimitExceeded(int workNum, int workLimit) {
        // Strictly greater: workNum equal to workLimit is not over.
        boolean isOver = workNum > workLimit;

        DmpLog.info(TAG, String.format("do work num:[%d], workLimit:[%d]",
                workNum, workLimit));

        if (!isOver) {
            BuriedManager.getInstance().addExtraInfo("isCancelVectorizeTask:" + workNum);
        }
        return isOver;
    }

    /**
     * 温度是否超过上限
     * @param degree 温度差上限
     * @return true 温度升高超过上限 false 未超过上限
     */
    public static boolean isOverHeat(int degree) {
        int cur = PowerUtils.getTemperature();
        int diff = cur - temperaturePre;
        // Example: baseline 35, current 41, limit 5 gives diff 6 > 5, so true.
        boolean isOver = diff > degree;

        DmpLog.info(TAG, String.format(Locale.US, "temperature degree pre:[%d] cur:[%d] consume:[%d]",
                temperaturePre, cur, diff));

        if (!isOver) {
            BuriedManager.getInstance().addExtraInfo("isOverHeat:" + diff);
        }
        return isOver;
    }

    /**
     * 记录当前电池电量
     */
    public static void recordBatteryLevel() {
        batteryLevelPre = PowerUtils.getBatteryLevel();
    }

    /**
     * 记录上一次重排的时间
     */
    public static void recordRearrangeTime() {
        // Stored as wall-clock milliseconds under "lastRearrangeTime".
        DmpSettings.setLong("lastRearrangeTime", System.currentTimeMillis());
    }

    /**
     * 记录当前温度
     */
    public static void recordTemperature() {
        temperaturePre = PowerUtils.getTemperature();
    }
}
