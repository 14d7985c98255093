package com.oplus.oss;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test environment (all tests, robolectric.properties): Robolectric's StatFs reports 0 bytes for a path no
 * test registered, and the app, which Robolectric starts from the manifest for every test, exits at start
 * below 200 MiB free (DmpApplication.checkLowStorage). Here such a path has 1 GiB free.
 */
@Implements(StatFs.class)
public class ShadowRoomyStatFs extends ShadowStatFs {
    @Override
    @Implementation
    protected void restat(String path) {
        super.restat(path);
        if (getBlockCountLong() == 0) {
            registerStats(path, 262144, 262144, 262144);
            super.restat(path);
        }
    }
}
