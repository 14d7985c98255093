package com.oplus.oss.service;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric's Environment has no storage volume, so isExternalStorageManager() fails on its
 * volume list; on a device it answers from the app's "all files access" app-op, as here.
 */
@Implements(Environment.class)
public class ShadowAllFilesAccess extends ShadowEnvironment {
    @Implementation
    protected static boolean isExternalStorageManager() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }
}
