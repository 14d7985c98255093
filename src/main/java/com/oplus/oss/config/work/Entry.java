/*
 * Holds four constraint flags read from JSON through Gson and turns them into a WorkManager
 * Constraints object. Battery-not-low and storage-not-low start as true, while charging and device
 * idle start as false; Gson keeps these initial values when a key is absent because the class has
 * a no-argument constructor.
 */
package com.oplus.oss.config.work;

import androidx.work.Constraints;

import com.google.gson.annotations.SerializedName;

/**
 * WorkManager 执行约束配置
 */
public class Entry {

    //需要电量不低
    @SerializedName("batteryNotLow")
    private boolean mBatteryNotLow = true;

    //需要存储不低
    @SerializedName("storageNotLow")
    private boolean mStorageNotLow = true;

    //需要充电
    @SerializedName("charging")
    private boolean mCharging;

    //需要休眠
    @SerializedName("deviceIdle")
    private boolean mDeviceIdle;

    public boolean getBatteryNotLow() {
        return mBatteryNotLow;
    }

    public boolean getCharging() {
        return mCharging;
    }

    //DMP约束条件
    public Constraints getConstraints() {
        // Each flag maps one-to-one onto a builder requirement. A new Constraints object is built
        // on every call, so a setter change shows up in the next result.
        return new Constraints.Builder()
                .setRequiresBatteryNotLow(mBatteryNotLow)
                .setRequiresStorageNotLow(mStorageNotLow)
                .setRequiresCharging(mCharging)
                .setRequiresDeviceIdle(mDeviceIdle)
                .build();
    }

    public boolean getDeviceIdle() {
        return mDeviceIdle;
    }

    public boolean getStorageNotLow() {
        return mStorageNotLow;
    }

    public void setBatteryNotLow(boolean batteryNotLow) {
        mBatteryNotLow = batteryNotLow;
    }

    public void setCharging(boolean charging) {
        mCharging = charging;
    }

    public void setDeviceIdle(boolean deviceIdle) {
        mDeviceIdle = deviceIdle;
    }

    public void setStorageNotLow(boolean storageNotLow) {
        mStorageNotLow = storageNotLow;
    }

    @Override
    public String toString() {
        return "Entry{"
                + "mBatteryNotLow=" + mBatteryNotLow
                + ", mStorageNotLow=" + mStorageNotLow
                + ", mCharging=" + mCharging
                + ", mDeviceIdle=" + mDeviceIdle
                + '}';
    }
}
