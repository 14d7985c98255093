/*
 * Hands out one shared collector per resource name. On first use it creates the collector by
 * reflection from a class name looked up in configuration. It falls back to GeneralDataCollector
 * when no class is configured or instantiation yields null. Every lookup except
 * getCachedDataCollector resets the collector for the given work, so callers of the same resource
 * share one instance and its query state.
 */
package com.oplus.oss.bussiness.framework.datacollector;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.bussiness.general.datacollector.GeneralDataCollector;
import com.oplus.oss.common.ReflectionHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.processor.StringNormalization;
import com.oplus.oss.config.ClassConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.OSSConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataCollectorFactory {
    public static Map<String, DataCollector> collectors = new ConcurrentHashMap<>();

    public static DataCollector getDataCollector(String resource) {
        return getDataCollectorForWork(resource, null, null);
    }

    public static DataCollector getDataCollectorForWork(String resource, String workName, Bundle extra) {
        int resourceId = ConfigManager.getInstance().getResourceId(resource);
        DataCollector dataCollector = collectors.get(resource);
        if (dataCollector == null) {
            String alias = OSSConfig.getInstance().getResourceAlias(resource);
            if (TextUtils.isEmpty(alias)) {
                alias = resource;
            }
            // The lookup key is the capitalized alias, or the resource name when no alias is set,
            // followed by DataCollector.
            String key = (StringNormalization.capitalize(alias)) + "DataCollector";

            String path = ClassConfig.getClass(key);
            if (!TextUtils.isEmpty(path)) {
                dataCollector = (DataCollector) ReflectionHelper.newInstance(path, new Class[]{int.class}, new Object[]{resourceId});
            }

            if (dataCollector == null) {
                DmpLog.error("DataCollectorFactory", "getDataCollector failed, return GeneralDataCollector. resource:" + resource + ", class:" + path);
                dataCollector = new GeneralDataCollector(resourceId);
            }

            // putIfAbsent keeps the first collector stored when two threads create one at once;
            // the other instance is dropped.
            DataCollector existing = collectors.putIfAbsent(resource, dataCollector);
            if (existing != null) {
                dataCollector = existing;
            }

            DmpLog.debug("DataCollectorFactory", "getDataCollector for resource[" + resource + "] succeed.");
        }

        dataCollector.reset(workName, extra);

        return dataCollector;
    }

    /**
     * Returns the cached instance without resetting it, or null if none has been created yet.
     */
    public static DataCollector getCachedDataCollector(String resource) {
        return collectors.get(resource);
    }
}
