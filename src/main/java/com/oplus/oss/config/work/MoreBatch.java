/*
 * Decides whether another batch of work may run now by checking configured limits against the
 * device state: storage, battery drain, temperature rise, system load, time since the work
 * started, temperature bounds, battery level and screen state. canExecMoreBatch runs the checks in
 * a fixed order and returns the code of the first one that fails, or 0. A zero numeric field or a
 * null list turns its check off. setWorkStartTimestamp must be called before checking; otherwise
 * elapsed time is counted from 0 and the time check returns 6. Failed checks add extra info to
 * BuriedManager, and battery or temperature failures also record a work status.
 */
package com.oplus.oss.config.work;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.bussiness.framework.ExecTaskConditionManager;
import com.oplus.oss.bussiness.framework.WorkStatusMonitor;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.scene.SystemLoadMonitor;
import com.oplus.oss.common.utils.DMPInfo;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.KtProductUtils;
import com.oplus.oss.common.utils.PowerUtils;
import com.oplus.oss.config.SAUWorkConfig;
import com.oplus.oss.config.SAUWorkConfigManager;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;

import java.util.Arrays;
import java.util.List;

public class MoreBatch {

    private static final String TAG = "MoreBatch";

    private static final long THRESHOLD_WORK_TIME_MILLIS = 360000L;// 工作执行时间阈值:6分钟

    //工作消耗的电量
    @SerializedName("powerConsumed")
    private int mPowerConsumed;

    //高温阈值
    @SerializedName("highTemperatureValue")
    private int mHighTemperatureValue;

    //低温阈值
    @SerializedName("lowTemperatureValue")
    private int mLowTemperatureValue;

    //电量限制
    @SerializedName("power")
    private List<String> mPower;

    //有关屏幕亮灭的限制
    @SerializedName("screen")
    private List<String> mScreen;

    //工作消耗的温度
    @SerializedName("temperatureConsumed")
    private int mTemperatureConsumed;

    //work开始时间戳
    private long mWorkStartTimestamp = 0;

    /**
     * 是否可以执行批量
     0: 能批量;
     1: 存储低，或温度、电量、屏幕条件不满足
     2: 耗电量超过阈值
     3: 温度消耗超过阈值
     6: 工作执行时间超过阈值
     7: 低电量时不执行fullUpdate
     10: 系统高负载
     */
    public int canExecMoreBatch(String eventID, String resName, String workName) {
        // sell mode 下直接允许批量
        if (DMPInfo.getInstance().isSellMode()) {
            // Sell mode returns 0 before any other check, so low storage or low battery does not
            // block it.
            DmpLog.info(TAG, "sell mode, can exec more batch");
            return 0;
        }
        // 低电量时不执行fullUpdate
        if ("fullUpdate".equals(resName) && PowerUtils.isLowPower()) {
            // This check comes before storage, so a fullUpdate on low battery reports 7 even when
            // storage is also low.
            return 7;
        }
        // Only the first failing condition's code is returned. For example, low storage together
        // with too much temperature rise gives 1, not 3.
        if (StorageUtils.isLowStorageNow()) {// 1.低存储
            return 1;
        } else if (!judgePowerConsumed()) {// 2.电池耗电量阈值 - 检查耗电量
            return 2;
        } else if (!judgeTemperatureConsumed()) {// 3.温度消耗阈值
            return 3;
        } else if (SystemLoadMonitor.isSystemHighLoad()) {// 10.系统高负载
            return 10;
        }else if (judgeWorkTimeExceeded(eventID, resName, workName)) {// 6.工作执行时间超过阈值
            return 6;
        }
        // These three checks short-circuit: if the temperature bound fails, battery and screen are
        // not evaluated and their status is not recorded. Any failure here becomes code 1, the
        // same code as low storage.
        boolean result = judgeTemperatureValue(eventID, resName, workName)// 温度阈值
                && judgePower(eventID, workName) // 电量阈值
                && judgeScreen();// 亮灭屏/锁屏条件
        return result ? 0 : 1;
    }

    /**
     * 4：工作数目达到上限;
     * 其余返回值同 canExecMoreBatch(String, String, String)
     */
    //工作数目是否达到上限
    public int canExecMoreBatch(String eventID, String resName, String workName, int workNum, int workLimit) {
        // 是否工作次数达到设置工作阈值 - 是否设置上限
        if (!judgeWorkLimit(workNum, workLimit)) {
            // The count limit is checked first; the log line and the full check run only when it
            // passes.
            return 4;
        }
        DmpLog.info(TAG, "canExecMoreBatch resource " + eventID + " method: " + resName);
        return canExecMoreBatch(eventID, resName, workName);
    }

    // 获取SAU工作配置的批量最高温度
    private Integer getWorkMoreBatchTemperature(String resName) {
        // With no SAU config for resName this returns null, and judgeTemperatureValue then uses
        // mHighTemperatureValue.
        SAUWorkConfig sauWorkConfig = SAUWorkConfigManager.INSTANCE.getSAUWorkConfig(resName);
        if (sauWorkConfig == null) {
            return null;
        }
        return sauWorkConfig.getMoreBatchMaxTemperature();
    }

    /**
     * 1.电池电量条件满足任一即可
     * 2.电池电量:
     *          full 满电
     *          high 高电
     *          notLow 非低电
     *          extraHigh 非超高电
     *          charging 充电
     *
     */
    private boolean judgePowerConditions(String[] powerConditions) {
        // The tokens are OR-ed and the loop stops at the first true one. An unknown token leaves
        // result false, and an empty array gives false. Example: "full|charging" while charging
        // but not full: "full" sets false, "charging" sets true, and the loop breaks.
        boolean result = false;
        for (String powerCondition : powerConditions) {
            // 满足任一条件即可
            switch (powerCondition) {
                case "full":
                    result = PowerUtils.isFullPower();
                    break;
                case "high":
                    result = PowerUtils.isHighPower();
                    break;
                case "notLow": // 非低电
                    result = !PowerUtils.isLowPower();
                    break;
                case "extraHigh": // 非超高电
                    result = !PowerUtils.isExtraHighPower();
                    break;
                case "charging":// 充电
                    result = PowerUtils.isCharging();
                    break;
                default:
                    break;
            }
            if (result) {// It is required to meet any one
                break;
            }
        }

        if (!result) {
            BuriedManager.getInstance().addExtraInfo("judgePowerConditions:" + Arrays.toString(powerConditions));
        }

        return result;
    }

    /*
     满足任一屏幕条件即可:
    1.keyGuard: 锁屏
    2.notKeyGuard: 未锁屏
    3.on: 亮屏
    4.off: 灭屏
     */
    private boolean judgeScreenConditions(String[] screenConditions) {
        boolean screenOnCondition = false;
        // Unlike the power loop, this one uses |= with no early exit, so every token's state query
        // runs. The result is true if any token matches, so "on|keyGuard" with the screen on and
        // unlocked gives true. Unknown tokens add nothing, and an empty array gives false.
        for (String screenCondition : screenConditions) {
            switch (screenCondition) {
                case "on":// 亮屏
                    screenOnCondition |= PowerUtils.isScreenOn();
                    break;
                case "off":// 灭屏
                    screenOnCondition |= !PowerUtils.isScreenOn();
                    break;
                case "keyGuard":// 锁屏
                    screenOnCondition |= PowerUtils.isKeyguardLocked();
                    break;
                case "notKeyGuard":// 未锁屏
                    screenOnCondition |= !PowerUtils.isKeyguardLocked();
                    break;
                default:
                    break;
            }
        }

        if (!screenOnCondition) {
            BuriedManager.getInstance().addExtraInfo("judgeScreenConditions:" + Arrays.toString(screenConditions));
        }

        return screenOnCondition;
    }
    // 是否大于6分钟
    //工作执行时间过长
    private boolean judgeWorkTimeExceeded(String eventID, String resName, String workName) {
        // These three method names are exempt and never report the time limit.
        if ("initResource".equals(resName) // 初始化类方法不限制执行时长
                || "userInitResource".equals(resName)
                || "initCreateVector".equals(resName)) {
            return false;
        }

        long result = System.currentTimeMillis() - mWorkStartTimestamp;
        DmpLog.debug(TAG, "judgeWorkTimeExceeded timeSpend: " + result + " ms" + "  resource: " + eventID
                + " method: " + resName + " workName: " + workName);
        // The comparison is strict: exactly 360000 ms still passes, while 360001 ms exceeds the
        // limit.
        return result > THRESHOLD_WORK_TIME_MILLIS;
    }

    private boolean validPower() {
        boolean result = true;
        if (mPower != null) {
            for (String power : mPower) {
                if (!TextUtils.isEmpty(power)) {
                    // Each non-empty entry must be one or more known tokens joined by '|'.
                    // "charging|full" passes, while "charging|" or "Full" makes the config
                    // invalid; null or empty entries are ignored.
                    result &= power.matches("(charging|full|high|notLow|extraHigh)(\\|(charging|full|high|notLow|extraHigh))*");
                }
            }
        }

        return result;
    }

    private boolean validScreen() {
        boolean result = true;
        if (mScreen != null) {
            for (String screen : mScreen) {
                if (!TextUtils.isEmpty(screen)) {
                    // Same format rule as validPower, using the four screen tokens.
                    result &= screen.matches("(on|off|keyGuard|notKeyGuard)(\\|(on|off|keyGuard|notKeyGuard))*");
                }
            }
        }

        return result;
    }

    public int getHighTemperatureValue() {
        return mHighTemperatureValue;
    }

    public int getLowTemperatureValue() {
        return mLowTemperatureValue;
    }

    public List<String> getPower() {
        return mPower;
    }

    public int getPowerConsumed() {
        return mPowerConsumed;
    }

    public List<String> getScreen() {
        return mScreen;
    }

    public int getTemperatureConsumed() {
        return mTemperatureConsumed;
    }

    public long getWorkStartTimestamp() {
        return mWorkStartTimestamp;
    }

    /**
     * Entries are AND-ed while the tokens inside one entry are OR-ed, so
     * ["charging|full","notLow"] needs (charging or full) and not low. The &= does not
     * short-circuit, so every entry is evaluated and logged even after one fails.
     */
    public boolean judgePower(String method, String workName) {
        boolean powerCondition = true;
        if (mPower != null) {
            for (String power : mPower) {
                if (!TextUtils.isEmpty(power)) {
                    powerCondition &= judgePowerConditions(power.split("\\|"));
                }
            }
        }

        if (!powerCondition) {// 记录工作状态
            // FAIL_LOW_BATTERY is recorded for a failure of any battery token, whatever kind it
            // is.
            WorkStatusMonitor.recordWorkStatus(method, workName,
                    WorkStatusMonitor.WorkStatus.FAIL_LOW_BATTERY);
        }
        return powerCondition;
    }

    // 耗电量阈值
    public boolean judgePowerConsumed() {
        boolean result = true;
        // A value of 0 turns the check off; otherwise ExecTaskConditionManager decides whether the
        // drain is over this value.
        if (mPowerConsumed != 0) {
            result = !ExecTaskConditionManager.isBatteryConsumeOver(mPowerConsumed);
        }

        if (!result) {
            BuriedManager.getInstance().addExtraInfo("judgePowerConsumed:" + mPowerConsumed);
        }

        return result;
    }

    // 屏幕阈值处理
    public boolean judgeScreen() {
        boolean screenCondition = true;
        // Uses the same AND-of-entries, OR-of-tokens rule as judgePower, but a failure here
        // records no work status.
        if (mScreen != null) {
            for (String screen : mScreen) {
                if (!TextUtils.isEmpty(screen)) {
                    screenCondition &= judgeScreenConditions(screen.split("\\|"));
                }
            }
        }

        return screenCondition;
    }

    // 温度消耗阈值
    public boolean judgeTemperatureConsumed() {
        boolean result = true;
        if (mTemperatureConsumed != 0) {// 0 表示不限制
            result = !ExecTaskConditionManager.isOverHeat(mTemperatureConsumed);
        }

        if (!result) {
            BuriedManager.getInstance().addExtraInfo("judgeTemperatureConsumed:" + mTemperatureConsumed);
        }

        return result;
    }

    // 温度阈值处理
    public boolean judgeTemperatureValue(String eventID, String resName, String workName) {
        boolean result = true;
        int temperature = 0;
        // The temperature is read only when a bound is configured; otherwise the reading stays 0
        // and the result stays true.
        if (mHighTemperatureValue != 0 || mLowTemperatureValue != 0) {
            temperature = PowerUtils.getTemperature();
            if (mHighTemperatureValue != 0) {
                // A SAU max temperature takes precedence over mHighTemperatureValue. Either value
                // goes through clampTargetTemperature, and the comparison includes the target
                // value itself.
                Integer temperatureFromWork = getWorkMoreBatchTemperature(resName);
                // 检查温度是否在合理范围内
                int targetTemperature = KtProductUtils.clampTargetTemperature(
                        temperatureFromWork == null ? mHighTemperatureValue : temperatureFromWork);
                DmpLog.debug(TAG, "method = " + resName
                        + " sauTemperature = " + temperatureFromWork
                        + " targetTemperature = " + targetTemperature);
                //当前温度不超过目标温度
                result = temperature <= targetTemperature;
            }
            //同时满足
            if (mLowTemperatureValue != 0) {
                // The non-short-circuit & makes the result true only when both configured bounds
                // hold. With low 10, high 45 and a reading of 5, the low side fails. A failure on
                // either side leads to the FAIL_TEMPERATURE_TOO_HIGH record below.
                result = result & (temperature >= mLowTemperatureValue);
            }
        }

        if (!result) {
            BuriedManager.getInstance().addExtraInfo("judgeTemperatureValue:" + temperature);
            WorkStatusMonitor.recordWorkStatus(eventID, workName,
                    WorkStatusMonitor.WorkStatus.FAIL_TEMPERATURE_TOO_HIGH);
        }

        return result;
    }

    //work执行条件
    public boolean judgeWorkLimit(int workNum, int workLimit) {
        boolean result = true;
        // A limit of 0 means no limit; otherwise ExecTaskConditionManager compares workNum against
        // workLimit.
        if (workLimit != 0) {
            result = !ExecTaskConditionManager.isWorkLimitExceeded(workNum, workLimit);
        }
        if (!result) {
            BuriedManager.getInstance().addExtraInfo("judgeVectorLimit:" + workNum);
        }

        return result;
    }

    public void setHighTemperatureValue(int highTemperatureValue) {
        mHighTemperatureValue = highTemperatureValue;
    }

    public void setLowTemperatureValue(int lowTemperatureValue) {
        mLowTemperatureValue = lowTemperatureValue;
    }

    public void setPower(List<String> power) {
        mPower = power;
    }

    public void setPowerConsumed(int powerConsumed) {
        mPowerConsumed = powerConsumed;
    }

    public void setScreen(List<String> screen) {
        mScreen = screen;
    }

    public void setTemperatureConsumed(int temperatureConsumed) {
        mTemperatureConsumed = temperatureConsumed;
    }

    public void setWorkStartTimestamp(long workStartTimestamp) {
        mWorkStartTimestamp = workStartTimestamp;
    }

    @Override
    public String toString() {
        return "MoreBatch{" +
                "mPowerConsumed=" + mPowerConsumed +
                ", mHighTemperatureValue=" + mHighTemperatureValue +
                ", mLowTemperatureValue=" + mLowTemperatureValue +
                ", mPower=" + (mPower == null ? "null" : Arrays.toString(mPower.toArray())) +
                ", mScreen=" + (mScreen == null ? "null" : Arrays.toString(mScreen.toArray())) +
                ", mTemperatureConsumed=" + mTemperatureConsumed +
                '}';
    }

    //配置验证
    public boolean validConfig() {
        // Only the string formats of the power and screen lists are checked; the numeric
        // thresholds are not.
        return validPower()
                && validScreen();
    }

}
