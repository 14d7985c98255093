/*
 * Activity in dialog style that works out which permissions to request and walks the user through
 * them. It reads the permissions from intent extras and splits them into two lists: runtime
 * (general) permissions and the special all-files-access permission. A main-looper handler drives
 * the steps: 0 requests the general batch, 2 warns about permissions denied twice, 1 handles one
 * special permission, and 3 finishes. Denial counts persist in DmpSettings under one key per
 * permission. onStart starts the sequence, and runs again on return from a settings page.
 */
package com.oplus.oss.dynamicpermission.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.garberex.appcompat.dialog.COUIAlertDialogBuilder;
import com.garberex.appcompat.dialog.adapter.COUIListDialogAdapter;
import com.oplus.oss.R;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.Version;
import com.oplus.oss.common.utils.VersionManager;
import com.oplus.oss.dynamicpermission.utils.CallingPackageUtil;
import com.oplus.oss.dynamicpermission.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 申请权限的Activity（以dialog样式显示）
 */
public class PermissionDialogActivity extends AppCompatActivity {
    private static final String TAG = "PermissionDialogActivity";
    // 定制的dialog主题
    public static final int dialogTheme = com.support.dialog.R.style.COUIAlertDialog_List_Bottom;
    // 相册标题
    public static final int imageVideoTitle = R.string.gallery_permission_image_video_title;
    // 相册内容
    public static final int imageVideoContent = R.string.gallery_permission_image_video_content;
    // 文件管理权限
    public static final List<String> manageStoragePermissions = Collections.singletonList("android.permission.MANAGE_EXTERNAL_STORAGE");

    // 普通权限请求队列
    public final List<String> generalPermissions = new ArrayList<>();
    /**
     * Holds permissions whose persisted denial count has just reached exactly 2. It is an
     * ArrayList because startPermissionDetailActivity passes it to Bundle.putStringArrayList.
     */
    public final ArrayList<String> deniedGeneralPermissions = new ArrayList<>();
    // 特殊权限请求队列
    public final List<String> specialPermissions = new ArrayList<>();
    /**
     * When a step has nothing to do, it falls through to the next one. For example, message 0 with
     * no general permissions posts 1 after 400 ms, and 1 with no special permissions posts 3,
     * which finishes. When a step does show something, the next message comes from
     * onRequestPermissionsResult or from a dialog callback instead.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            DmpLog.info(TAG, "handleMessage:" + msg.what);
            switch (msg.what) {
                // 申请普通权限
                case 0:
                    if (!requestGeneralPermissions()) {
                        sendEmptyMessageDelayed(1, 400L);
                    }
                    break;
                // 申请特殊权限
                case 1:
                    if (!requestSpecialPermission()) {
                        sendEmptyMessage(3);
                    }
                    break;
                // 提醒被禁止的普通权限
                case 2:
                    if (!requestDeniedGeneralPermission()) {
                        sendEmptyMessageDelayed(1, 400L);
                    }
                    break;
                // 结束申请
                case 3:
                    requestFinished();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_permission);

        String callingPackage = CallingPackageUtil.resolveCallingPackage(this);
        DmpLog.info(TAG, "onCreate callingPackage:" + callingPackage);

        parsePermissions(callingPackage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DmpLog.info(TAG, "onDestroy");
        // Drops any pending delayed step, so no request or dialog is started after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();

        DmpLog.info(TAG, "onStart");
        // Each list is drained as it is handled. On a return from a settings page, onStart
        // therefore moves on to whatever remains, or finishes once both lists are empty.
        if (!generalPermissions.isEmpty()) {
            handler.sendEmptyMessage(0);
        } else if (!specialPermissions.isEmpty()) {
            handler.sendEmptyMessageDelayed(1, 400L);
        } else {
            requestFinished();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DmpLog.info(TAG, "onStop");
    }

    public final void parsePermissions(String callingPackage) {
        // A list of resource names such as "gallery", "calendar" or "file". It takes priority over
        // the "permissions" array extra.
        ArrayList<String> resource = getIntent().getStringArrayListExtra("resources");
        DmpLog.info(TAG, "parsePermission, resource:" + resource);
        // 先解析resources
        List<String> permissionList = resolveResources(resource);
        DmpLog.info(TAG, "parsePermission, resource permissionList:" + permissionList);
        // 如果resources解析不到permission，补充逻辑
        fillPermissionList(callingPackage, permissionList);
        DmpLog.info(TAG, "parsePermission:" + permissionList);
        // 解析permission，分出普通权限与特殊权限
        for (String permission : permissionList) {
            switch (permission) {
                case "android.permission.READ_CALENDAR":
                    checkAndAddGeneralPermission(permission);
                    break;
                case "android.permission.MANAGE_EXTERNAL_STORAGE":
                    // 特殊权限
                    if (!Environment.isExternalStorageManager()) {
                        specialPermissions.add(permission);
                    }
                    break;
                // Accepted without queuing anything and without the unsupported report.
                case "android.permission.READ_EXTERNAL_STORAGE":
                    break;
                case "android.permission.READ_MEDIA_IMAGES":
                case "android.permission.READ_MEDIA_VIDEO":
                    checkAndAddGeneralPermission(permission);
                    break;
                default:
                    DmpLog.report(TAG, "parsePermission unsupported:" + permission);
                    break;
            }
        }
        DmpLog.info(TAG, "parsePermission general:" + generalPermissions + ", special:" + specialPermissions);
    }

    /**
     * 如果被禁止，特殊提醒
     */
    public final boolean requestDeniedGeneralPermission() {
        // Returning false makes the handler go on to the special-permission step.
        if (deniedGeneralPermissions.isEmpty()) {
            DmpLog.report(TAG, "requestDeniedGeneralPermission empty");
            return false;
        }

        // The title string is formatted with the app name as its argument.
        Dialog dialog = new COUIAlertDialogBuilder(this, dialogTheme)
                // 标题
                .setTitle(getString(imageVideoTitle, getString(R.string.app_name)))
                // 部字内容
                .setMessage(imageVideoContent)
                // 设置按钮
                .setAdapter(new COUIListDialogAdapter(
                                this,
                                new String[]{getString(R.string.setting_now), getString(R.string.exit)},
                                new int[]{R.style.VerticalButStyle, R.style.VerticalButStyle}),
                        (dialog1, which) -> onDeniedDialogClick(dialog1, which))
                .show();
        // A touch outside is ignored, but the back key still cancels the dialog. The cancel
        // listener then continues with step 1.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(dialog1 -> onDeniedDialogCancel(dialog1));
        return true;
    }

    public final void requestFinished() {
        DmpLog.info(TAG, "requestFinished");
        CallingPackageUtil.clearTasks(this);
        finish();
    }

    /**
     * 申请普通权限
     */
    public final boolean requestGeneralPermissions() {
        if (generalPermissions.isEmpty()) {
            DmpLog.report(TAG, "requestGeneralPermission empty");
            return false;
        }
        // Request code 1 is the only code handlePermissionResult acts on. All queued permissions
        // go out in a single system request.
        requestPermissions(generalPermissions.toArray(new String[0]), 1);
        // Cleared so that a later onStart cannot request the same batch again.
        generalPermissions.clear();
        return true;
    }

    public final void showManageExternalStorageDialog() {
        DmpLog.info(TAG, "requestManageExternalStorage");

        // 展示申请 MANAGE_EXTERNAL_STORAGE 对话框
        Dialog dialog = new COUIAlertDialogBuilder(this, dialogTheme)
                // 标题
                .setTitle(R.string.allow_manage_external_storage_title)
                // 部字内容
                .setMessage(getString(R.string.allow_manage_external_storage_content, getString(R.string.app_name)))
                // 设置按钮
                .setAdapter(new COUIListDialogAdapter(
                                this,
                                new String[]{getString(R.string.setting), getString(R.string.cancel)},
                                new int[]{R.style.VerticalButStyle, R.style.VerticalButStyle}),
                        (dialog1, which) -> onManageStorageDialogClick(dialog1, which))
                .show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(dialog1 -> onManageStorageDialogCancel(dialog1));
    }

    /**
     * 申请特殊权限
     */
    public final boolean requestSpecialPermission() {
        if (specialPermissions.isEmpty()) {
            DmpLog.report(TAG, "requestSpecialPermission empty");
            return false;
        }
        // Takes the last entry, so each call handles one special permission. Further entries wait
        // for the next message 1.
        String permission = specialPermissions.remove(specialPermissions.size() - 1);
        switch (permission) {
            case "android.permission.MANAGE_EXTERNAL_STORAGE":
                showManageExternalStorageDialog();
                break;
            default:
                // In this class, only parsePermissions adds to specialPermissions, and only
                // MANAGE_EXTERNAL_STORAGE.
                throw new RuntimeException("unsupported permission:" + permission);
        }
        return true;
    }

    public final void startPermissionDetailActivity() {
        // When the OS version compares as -1 against Version(1401, 10), the stock app-details page
        // is opened. Otherwise the vendor page is opened with the denied permissions listed.
        if (-1 == VersionManager.getOplusVersion().compareTo(new Version(1401, 10))) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else {
            Intent intent = new Intent("oplus.intent.action.PERMISSION_APP_DETAIL");
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("permissionList", deniedGeneralPermissions);
            bundle.putString("packageName", getPackageName());
            String packageLabel = getString(R.string.app_name);
            bundle.putString("packageLabel", packageLabel);
            DmpLog.info(TAG, "startPermissionActivity pkg:" + getPackageName() + ", label:" + packageLabel + ", permission:" + deniedGeneralPermissions);
            intent.putExtras(bundle);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DmpLog.error(TAG, "oplus.intent.action.PERMISSION_APP_DETAIL undeclared in safecenter AndroidManifest.xml");
                // If no activity handles the vendor action, the flow skips ahead to the
                // special-permission step instead of waiting for the user.
                handler.sendEmptyMessageDelayed(1, 400L);
            }
        }
    }

    public final void checkAndAddGeneralPermission(String permission) {
        // -1 is PackageManager.PERMISSION_DENIED, so only permissions not yet granted are
        // considered.
        if (-1 == checkSelfPermission(permission)) {
            int deniedCount = DmpSettings.getInt("permission_denied_count_" + permission, 0);
            DmpLog.info(TAG, "parsePermission " + permission + " deny count:" + deniedCount);
            // 当前被禁止次数小于2次，正常申请
            if (deniedCount < 2) {
                generalPermissions.add(permission);
            }
        }
    }

    public final void fillPermissionList(String callingPackage, List<String> permissionList) {
        Intent intent = getIntent();
        // Only fills the list when no resources resolved. The order is the "resources" extra, then
        // the "permissions" array, then a built-in default for one calling package.
        if (permissionList.isEmpty()) {
            String[] permission = intent.getStringArrayExtra("permissions");
            DmpLog.info(TAG, "parsePermission, extra permissions:" + Arrays.toString(permission));
            if (null == permission || 0 == permission.length) {
                if ("com.heytap.quicksearchbox".equals(callingPackage)) {
                    DmpLog.info(TAG, "parsePermission, use default for QuickSearch");
                    permissionList.addAll(PermissionUtil.galleryPermissions);
                    permissionList.addAll(manageStoragePermissions);
                    permissionList.addAll(PermissionUtil.calendarPermissions);
                } else {
                    // The list stays empty, so both queues stay empty and onStart finishes at
                    // once.
                    DmpLog.report(TAG, "parsePermission, no permission, return");
                }
            } else {
                permissionList.addAll(Arrays.asList(permission));
            }
        }
    }

    public final List<String> resolveResources(List<String> resources) {
        // Returns a new mutable list because fillPermissionList may add to it. A null or empty
        // input yields an empty list.
        List<String> permissionList = new ArrayList<>();
        if (null != resources) {
            for (String resource : resources) {
                switch (resource) {
                    case "gallery" -> permissionList.addAll(PermissionUtil.galleryPermissions);
                    case "calendar" -> permissionList.addAll(PermissionUtil.calendarPermissions);
                    case "file" -> permissionList.addAll(manageStoragePermissions);
                    default -> DmpLog.report(TAG, "parsePermission, ignore unknown resource:" + resource);
                }
            }
        }
        return permissionList;
    }

    public final void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        DmpLog.info(TAG, "handleRequestPermissionsResult "
                + "requestCode:" + requestCode
                + ",permissions:" + Arrays.toString(permissions)
                + ",grantResults:" + Arrays.toString(grantResults)
        );
        switch (requestCode) {
            case 1:
                // permissions and grantResults are read as parallel arrays. Example: the first
                // denial moves the count from 0 to 1. The second moves it from 1 to 2 and adds the
                // permission to the warning list. A third would move it to 3 without adding it
                // again.
                for (int i = 0; i < grantResults.length; i++) {
                    if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                        String permissionDeniedCountKey = "permission_denied_count_" + permissions[i];
                        int deniedCount = DmpSettings.getInt(permissionDeniedCountKey, 0) + 1;
                        DmpSettings.setInt(permissionDeniedCountKey, deniedCount);
                        DmpLog.info(TAG, "handleRequestPermissionsResult permission :" + permissions[i] + " denied count:" + deniedCount);
                        // 当前被禁止次数已达2次，特殊提醒
                        if (deniedCount == 2) {
                            deniedGeneralPermissions.add(permissions[i]);
                        }
                    }
                }
                DmpLog.info(TAG, "handleRequestPermissionsResult mDeniedGeneralPermissions:" + deniedGeneralPermissions);
                // An empty grantResults, such as from an interrupted request, leaves all counts
                // unchanged and goes straight to step 1.
                if (deniedGeneralPermissions.isEmpty()) {
                    // 发起下一个申请
                    handler.sendEmptyMessageDelayed(1, 400L);
                } else {
                    handler.sendEmptyMessageDelayed(2, 400L);
                }
                break;
            default:
                break;
        }
    }

    public final void onDeniedDialogClick(DialogInterface dialog, int which) {
        DmpLog.info(TAG, "requestDeniedGeneralPermission button:" + which);
        // Item 0 posts no message. The flow continues from onStart when the user comes back from
        // the details page.
        if (which == 0) {
            startPermissionDetailActivity();
        } else {
            handler.sendEmptyMessageDelayed(1, 400L);
        }
        // dismiss() does not fire the OnCancelListener, so a click never also posts the cancel
        // path's step 1.
        dialog.dismiss();
    }

    public final void onDeniedDialogCancel(DialogInterface dialog) {
        DmpLog.info(TAG, "requestDeniedGeneralPermission8 cancelled");
        handler.sendEmptyMessageDelayed(1, 400L);
    }

    public final void onManageStorageDialogClick(DialogInterface dialog, int which) {
        DmpLog.info(TAG, "requestManageExternalStorage button:" + which);
        // Item 0 opens the system all-files-access page for this package. Progress after that
        // depends on onStart when the user returns, because the permission was already removed
        // from specialPermissions.
        if (which == 0) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else {
            handler.sendEmptyMessageDelayed(1, 400L);
        }
        dialog.dismiss();
    }

    public final void onManageStorageDialogCancel(DialogInterface dialog) {
        DmpLog.info(TAG, "requestManageExternalStorage cancelled");
        // A back-key cancel behaves like the cancel button and moves on to the next special
        // permission or to finishing.
        handler.sendEmptyMessageDelayed(1, 400L);
    }
}
