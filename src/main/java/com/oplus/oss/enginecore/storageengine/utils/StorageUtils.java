/*
 * Reads total and free space on the device's data partition through StatFs and compares free space
 * with two limits. Under 500 MiB counts as low storage during operation, and under 200 MiB counts
 * as too low at start. isLowStorageCached keeps its last answer in static fields and queries
 * StatFs again at most once every 60 seconds.
 */
package com.oplus.oss.enginecore.storageengine.utils;

import android.os.Environment;
import android.os.StatFs;

import com.oplus.oss.common.utils.DmpLog;

/**
 * 存储工具类
 */
public class StorageUtils {
    // 存储占用查询间隔，单位ms
    private static final long LOW_STORAGE_INTERVAL_IN_MILLIS = 60000;
    // 低空间临界限制策略，单位byte
    private static final long LOW_STORAGE_REMAINS_BYTES = 500 * 1024 * 1024;
    // 低空间启动阈值限制，单位byte
    private static final long LOW_STORAGE_START_REMAINS_BYTES = 200 * 1024 * 1024;
    /**
     * Time in milliseconds of the last real query. Starting at 0 makes the first cached call
     * always query. The field is public, static and unsynchronized, so all callers share it.
     */
    public static long lastCheckTime;
    /**
     * Result of the last real query, returned unchanged until the interval has passed.
     */
    public static boolean lowStorageCached;

    /**
     * 获取存储总体大小
     */
    public static long getTotalStorageBytes() {
        // Each call builds a new StatFs, so the figures reflect the moment of the call.
        return new StatFs(Environment.getDataDirectory().getAbsolutePath()).getTotalBytes();
    }

    /**
     * 获取存储剩余大小
     */
    public static long getAvailableStorageBytes() {
        return new StatFs(Environment.getDataDirectory().getAbsolutePath()).getAvailableBytes();
    }

    /**
     * 查询当前状态是否低存储空间
     */
    public static boolean isLowStorageNow() {
        return isLowStorage(getAvailableStorageBytes());
    }

    /**
     * 判断当前空间是否低空间
     */
    public static boolean isLowStorage(long storageRemainBytes) {
        if (storageRemainBytes < LOW_STORAGE_REMAINS_BYTES) {
            DmpLog.error("StorageUtils", "isLowStorage:" + storageRemainBytes);
            return true;
        }
        return false;
    }

    /**
     * 状态缓存的低空间查询
     *
     * @return true 当前为低存储状态
     */
    public static boolean isLowStorageCached() {
        long now = System.currentTimeMillis();
        // If the clock moves backwards, now minus lastCheckTime is negative, and the cached value
        // is kept until time catches up.
        if (now - lastCheckTime >= LOW_STORAGE_INTERVAL_IN_MILLIS) {
            lastCheckTime = now;
            lowStorageCached = StorageUtils.isLowStorageNow();
        }
        return lowStorageCached;
    }

    /**
     * 判断启动是否合法的空间
     */
    public static boolean isStartLowStorage(long storageRemainBytes) {
        // Uses the lower 200 MiB start limit, so 300 MiB free passes here but counts as low in
        // isLowStorage.
        if (storageRemainBytes < LOW_STORAGE_START_REMAINS_BYTES) {
            DmpLog.error("StorageUtils", "isStartLowStorage:" + storageRemainBytes);
            return true;
        }
        return false;
    }
}
