/*
 * Decides whether the app holds the runtime permissions a named resource needs, and limits how
 * often a denied permission may be requested again. isPermissionGranted maps the resource names
 * "file", "gallery" and "calendar" to all-files access or to the fixed gallery and calendar lists,
 * and treats null and every other name as granted. needsPermissionRequest and
 * recordNoPermissionTime share a per-resource ScopedPrefs store named "resourceNoPermission",
 * keyed by resource name, that holds the last time the permission was found missing; a zero or
 * absent value means no time was recorded.
 */
package com.oplus.oss.dynamicpermission.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.oplus.oss.bussiness.framework.IndexStatus;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 权限工具类。
 *
 * <p>提供获取必要权限列表、检查权限状态以及记录未授权时间的方法。</p>
 */
public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    /**
     * Built once when the class loads; the list cannot be modified, so callers can share it.
     */
    public static final List<String> galleryPermissions = buildGalleryPermissions();

    public static final List<String> calendarPermissions = buildCalendarPermissions();

    public static List<String> buildGalleryPermissions() {
        final List<String> list;
        list = Collections.unmodifiableList(Arrays.asList(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO));

        return list;
    }

    public static List<String> buildCalendarPermissions() {
        final List<String> list;
        list = Collections.unmodifiableList(Arrays.asList(
                Manifest.permission.READ_CALENDAR));
        return list;
    }

    /**
     * Checks against the context from ContextUtils.getContext(), so callers need no Context of
     * their own.
     */
    public static boolean isBasicPermissionDenied(String resource) {
        return !isBasicPermissionGranted(ContextUtils.getContext(), resource);
    }

    public static boolean isBasicPermissionGranted(Context context, String resource) {
        return isPermissionGranted(context, resource, true);
    }

    public static boolean isFullPermissionGranted(Context context, String resource) {
        return isPermissionGranted(context, resource, false);
    }

    /**
     * The basic flag is only written to the log here, so basic and full checks give the same
     * answer.
     */
    public static boolean isPermissionGranted(Context context, String resource, boolean basic) {
        DmpLog.info(TAG, "isPermissionGranted, resource: " + resource + ", basic: " + basic);
        if (null == resource) {
            return true;
        }
        switch (resource) {
            case "file":
                // For "file" only all-files access counts, and no runtime permission is checked.
                boolean granted = Environment.isExternalStorageManager();
                DmpLog.info(TAG, "MANAGE_EXTERNAL_STORAGE granted:" + granted);
                return granted;
            case "gallery":
                if (isGalleryPermissionGranted(context)) {
                    DmpLog.info(TAG, "all permissions are granted");
                    return true;
                }
                return false;
            case "calendar":
                if (isCalendarPermissionGranted(context)) {
                    DmpLog.info(TAG, "calendar all permissions are granted");
                    return true;
                }
                return false;
            default:
                DmpLog.info(TAG, "unsupported resource or no permission required for resource: " + resource);
                return true;
        }
    }

    public static boolean isGalleryPermissionGranted(Context context) {
        // With all-files access every entry of galleryPermissions matches a skipped case, so the
        // loop checks nothing and the method returns true.
        final boolean ignoreReadPermission = Environment.isExternalStorageManager();
        DmpLog.info(TAG, "check permissions:" + galleryPermissions
                + ", ignoreReadPermission:" + ignoreReadPermission);
        for (String permission : galleryPermissions) {
            if (ignoreReadPermission) {
                // 拥有 storage manager 权限, 跳过sdcard读权限校验
                switch (permission) {
                    case Manifest.permission.READ_MEDIA_IMAGES:
                    case Manifest.permission.READ_MEDIA_VIDEO:
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        continue;
                }
            }
            // Fails on the first denied permission, so images and video must both be granted for a
            // true result.
            if (PackageManager.PERMISSION_DENIED == context.checkSelfPermission(permission)) {
                DmpLog.info(TAG, "denied:" + permission);
                return false;
            }
        }
        return true;
    }

    public static boolean isCalendarPermissionGranted(Context context) {
        final boolean ignoreReadPermission = Environment.isExternalStorageManager();
        DmpLog.info(TAG, "check permissions:" + calendarPermissions
                + ", ignoreReadPermission:" + ignoreReadPermission);
        for (String permission : calendarPermissions) {
            if (PackageManager.PERMISSION_DENIED == context.checkSelfPermission(permission)) {
                DmpLog.info(TAG, "denied:" + permission);
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the basic permission is denied and no denial time has been stored for this
     * name yet, meaning the stored value is 0 or absent.
     */
    public static boolean isPermissionNeverRecorded(String name) {
        boolean result = false;
        if (isBasicPermissionDenied(name)) {
            int resourceId = ConfigManager.getInstance().getResourceId(name);
            ScopedPrefs noPerm = new ScopedPrefs(resourceId, "resourceNoPermission");
            if (noPerm.getLong(name, 0L) == 0L) {
                result = true;
            }
        }
        return result;
    }

    public static boolean needsPermissionRequest(IndexStatus status) {
        if (null == status) {
            return false;
        }
        boolean needRequest = false;
        final String name = status.getName();
        // Only an index still pending initialisation whose basic permission is denied qualifies;
        // the stored time then decides.
        if (status.isInitPending() && isBasicPermissionDenied(name)) {
            int resourceId = status.getResourceId();
            ScopedPrefs noPerm = new ScopedPrefs(resourceId, "resourceNoPermission");
            long ts = noPerm.getLong(name, 0L);
            final long now = System.currentTimeMillis();
            // 上次不授权>30天, 支持再次请求
            if (now - ts > 30 * 24 * 3600 * 1000L) {
                DmpLog.report(TAG, "need request Permission:" + name);
                needRequest = true;
            }
        }
        return needRequest;
    }

    public static void recordNoPermissionTime(String name) {
        // Writes the time only when a request is currently due, so a stored time stays until 30
        // days have passed and is then replaced, which restarts the window.
        if (isBasicPermissionDenied(name)
                && needsPermissionRequest(IndexStatusManager.getInstance().getStatus(name))) {
            DmpLog.report(TAG, "record timestamps as no permission for:" + name);
            // The resource id comes from ConfigManager here, while needsPermissionRequest takes it
            // from the status; they must be the same id for the stored time to be read back.
            int resourceId = ConfigManager.getInstance().getResourceId(name);
            ScopedPrefs noPerm = new ScopedPrefs(resourceId, "resourceNoPermission");
            final long now = System.currentTimeMillis();
            noPerm.putValue(name, now);
        }
    }
}
