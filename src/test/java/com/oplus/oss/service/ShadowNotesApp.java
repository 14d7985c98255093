package com.oplus.oss.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Test-only device configuration: the phone's notes app (com.coloros.note) is installed before the app
 * starts, as on a phone (Robolectric starts the app before a test can install packages).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowNotesApp extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        if (installedBeforeStart(packageName)) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            return info;
        }
        return super.getPackageInfo(packageName, flags);
    }

    /** Whether the phone has this app before the app starts; a test's shadow adds its apps. */
    protected boolean installedBeforeStart(String packageName) {
        return "com.coloros.note".equals(packageName);
    }
}
