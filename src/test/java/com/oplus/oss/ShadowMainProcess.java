package com.oplus.oss;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Robolectric runs one process named after the package; the app runs its start in "com.oplus.dmp:main"
 * (the manifest's android:process), so the start test names that process.
 */
@Implements(Application.class)
public class ShadowMainProcess extends ShadowApplication {
    @Implementation
    protected static String getProcessName() {
        return "com.oplus.dmp:main";
    }
}
