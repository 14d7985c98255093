/*
 * Holds bundles by source key for one-time handoff: takeBundle removes the entry as it returns it,
 * so a second take for the same key yields null.
 */
package com.oplus.oss.bussiness;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BundleCache {
    public static final Map<String, Bundle> bundles = new ConcurrentHashMap<>();

    public static Bundle takeBundle(String sourceKey) {
        return bundles.remove(sourceKey);
    }

    public static void putBundle(String sourceKey, Bundle bundle) {
        BundleCache.bundles.put(sourceKey, bundle);
    }


}
