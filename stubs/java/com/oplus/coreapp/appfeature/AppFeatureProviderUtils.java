// Stand-in for the vendor app-feature provider client (com.oplus.coreapp.appfeature.
// AppFeatureProviderUtils, obfuscated names kept): a plain device configures none of the vendor's
// app features, so each lookup answers with the caller's default (boolean lookups without one: false).
package com.oplus.coreapp.appfeature;

import android.content.ContentResolver;

public class AppFeatureProviderUtils {
    /** Boolean feature, or def when the device does not configure it. */
    public static boolean c(ContentResolver resolver, String feature, boolean def) {
        return def;
    }

    /** Integer feature, or def when the device does not configure it. */
    public static int e(ContentResolver resolver, String feature, int def) {
        return def;
    }

    /** Whether the device declares the feature. */
    public static boolean i(ContentResolver resolver, String feature) {
        return c(resolver, feature, false);
    }
}
