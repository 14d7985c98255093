package com.oplus.oss.dynamicpermission.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.oplus.oss.common.utils.DmpLog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 提供从 Activity 中解析调用方包名（calling package）以及清理当前应用任务的工具类。
 */
public class CallingPackageUtil {

    private static final String TAG = "CallingPackageUtil";

    /**
     * 解析当前 Activity 的调用方包名。
     * <p>
     * 优先通过 {@link AppCompatActivity#getCallingPackage()} 获取包名。
     * 若未获取到，则尝试通过反射获取 Activity 中的隐藏字段 <code>mReferrer</code>，
     * 该字段保存了启动当前 Activity 的来源应用包名（通常是调用方 App）。
     * </p>
     *
     * @param activity 当前 Activity 实例
     * @return 调用方包名，若无法获取则返回 {@code null}
     */
    public static String resolveCallingPackage(AppCompatActivity activity) {
        // 方法一：直接通过公开 API 获取调用方包名
        String packageName = activity.getCallingPackage();
        // An empty string is handled like null, so the reflective fallback runs in both cases.
        if (!TextUtils.isEmpty(packageName)) {
            return packageName;
        }

        // 方法二：尝试通过反射获取隐藏字段 mReferrer
        try {
            // The field is looked up on android.app.Activity itself, because getDeclaredField
            // finds only fields declared on that exact class, not inherited ones.
            Class<?> activityClass = Class.forName("android.app.Activity");
            Field referrerField = activityClass.getDeclaredField("mReferrer");

            // 允许访问私有字段
            referrerField.setAccessible(true);

            // 获取字段值（调用方包名）
            return (String) referrerField.get(activity);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            // 打印反射异常信息，避免中断主流程
            DmpLog.error(TAG, "getCallingPackage error: " + e.getMessage());
            // Callers must handle null here, and also when mReferrer itself holds null.
            return null;
        }
    }

    /**
     * 结束并移除当前应用的所有任务。
     *
     * @param context 上下文
     */
    public static void clearTasks(Context context) {
        final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            DmpLog.error(TAG, "null am");
            return;
        }

        // getAppTasks covers only tasks that belong to this app, so other apps' tasks are left
        // alone.
        final List<ActivityManager.AppTask> appTasks = am.getAppTasks();
        DmpLog.info(TAG, "clearTask size:" + appTasks.size());
        for (ActivityManager.AppTask appTask : appTasks) {
            DmpLog.info(TAG, "clearTask:" + appTask);
            appTask.finishAndRemoveTask();
        }
    }
}
