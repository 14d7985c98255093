// Stand-in for the vendor OS build info (com.oplus.os.OplusBuild): reads the vendor's build
// properties through android.os.SystemProperties; a device without them reports the OS level
// this app targets (16.0.0, SDK 37).
package com.oplus.os;

import android.os.SystemProperties;

public class OplusBuild {
    public static class VERSION {
        public static final String RELEASE = SystemProperties.get("ro.build.version.oplusrom", "V16.0.0");
        public static final int SDK_VERSION = SystemProperties.getInt("ro.build.version.oplus.api", 37);
        public static final int SDK_SUB_VERSION = SystemProperties.getInt("ro.build.version.oplus.sub_api", 0);
    }

    public static int getOplusOSVERSION() {
        return VERSION.SDK_VERSION;
    }
}
