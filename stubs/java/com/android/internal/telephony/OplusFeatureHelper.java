// Stand-in for the vendor telephony feature helper (com.android.internal.telephony.OplusFeatureHelper):
// answers from Android's own system features (PackageManager.hasSystemFeature), like the
// OplusFeatureConfigManager stand-in.
package com.android.internal.telephony;

import android.app.ActivityThread;
import android.app.Application;

public class OplusFeatureHelper {
    private static final OplusFeatureHelper INSTANCE = new OplusFeatureHelper();

    public static OplusFeatureHelper getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String name) {
        Application app = ActivityThread.currentApplication();
        return app != null && app.getPackageManager().hasSystemFeature(name);
    }
}
