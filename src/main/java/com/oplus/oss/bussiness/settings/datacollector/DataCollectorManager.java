package com.oplus.oss.bussiness.settings.datacollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Breadcrumbs of settings entries, by entry key and language, as the settings collector reads
 * them. SettingsConvert asks here when a row's own breadcrumb is a single segment (a key).
 */
public class DataCollectorManager {
    private static final DataCollectorManager INSTANCE = new DataCollectorManager();

    private final Map<String, String> breadCrumbs = new ConcurrentHashMap<>();

    public static DataCollectorManager getInstance() {
        return INSTANCE;
    }

    public void putBreadCrumbs(String key, String language, String breadCrumb) {
        breadCrumbs.put(language + "/" + key, breadCrumb);
    }

    /**
     * Returns null when no collected entry has this key in this language.
     */
    public String getBreadCrumbs(String key, String language) {
        return key == null ? null : breadCrumbs.get(language + "/" + key);
    }
}
