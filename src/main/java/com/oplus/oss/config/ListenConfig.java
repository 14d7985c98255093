/*
 * Loads ListenConfig.json once into a process-wide singleton and builds two reverse lookups: from
 * each observed URI and from each broadcast action to the resource names registered for it. The
 * constructor loads and validates the config first, then fills both maps. getResourcesByUri and
 * getResourcesByAction only read the maps. A missing, unparseable or invalid config makes
 * construction throw IllegalConfigException.
 */
package com.oplus.oss.config;

import android.text.TextUtils;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.JsonFileReader;
import com.oplus.oss.config.listen.ListenCoreConfig;
import com.oplus.oss.config.listen.ObserverConfig;
import com.oplus.oss.config.listen.ReceiverConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListenConfig {

    private static final String TAG = "ListenConfig";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile ListenConfig sInstance;

    /**
     * Value lists keep the order of the config, and a resource that lists the same URI or action
     * twice appears twice.
     */
    private final Map<String, List<String>> mUriMap = new HashMap<>();
    private final Map<String, List<String>> mActionMap = new HashMap<>();

    private final ListenCoreConfig mConfig;

    /**
     * init returns null for both a parse failure and a failed validConfig, so either one throws
     * here before the maps are built.
     */
    private ListenConfig() {
        mConfig = init();
        if (mConfig == null) {
            throw new IllegalConfigException("Init ListenConfig failed, service degradation",
                                             2003);
        }
        initUriMap();
        initActionMap();
    }

    /**
     * If the constructor throws, sInstance stays null and the next call tries the load again.
     */
    public static ListenConfig getInstance() {
        if (sInstance == null) {
            synchronized (ListenConfig.class) {
                if (sInstance == null) {
                    sInstance = new ListenConfig();
                }
            }
        }
        return sInstance;
    }

    private ListenCoreConfig init() {
        String jsonStr = JsonFileReader.readAssetFile("ListenConfig.json");
        ListenCoreConfig config = GsonHelper.fromJson(jsonStr, ListenCoreConfig.class);
        // An invalid config is dropped just like an unparseable one, so the caller sees a single
        // null.
        if (config == null || !config.validConfig()) {
            String errorMsg = config == null ? "config is null" : "config is invalid";
            DmpLog.error(TAG, "Invalid config: " + errorMsg);
            config = null;
        }
        return config;
    }

    private void initActionMap() {
        if (mConfig == null || mConfig.getReceivers() == null) {
            return;
        }
        // Skipped when there are no receivers, leaving the map empty so every lookup returns null.
        for (ReceiverConfig config : mConfig.getReceivers()) {
            for (String action : config.getActions()) {
                if (!mActionMap.containsKey(action)) {
                    mActionMap.put(action, new ArrayList<>());
                }
                mActionMap.get(action).add(config.getResource());
            }
        }
    }

    private void initUriMap() {
        if (mConfig == null || mConfig.getObservers() == null) {
            return;
        }
        for (ObserverConfig config : mConfig.getObservers()) {
            for (String uri : config.getUris()) {
                if (!mUriMap.containsKey(uri)) {
                    mUriMap.put(uri, new ArrayList<>());
                }
                mUriMap.get(uri).add(config.getResource());
            }
        }
    }

    public List<ObserverConfig> getObservers() {
        return mConfig.getObservers();
    }

    public List<ReceiverConfig> getReceivers() {
        return mConfig.getReceivers();
    }

    /**
     * Returns null both for an empty action and for an action no receiver lists. Otherwise it
     * returns the map's own list, so changes made by the caller change later lookups.
     */
    public List<String> getResourcesByAction(String action) {
        if (TextUtils.isEmpty(action)) {
            DmpLog.report(TAG, "getResourcesByAction action is empty");
            return null;
        } else {
            return mActionMap.get(action);
        }
    }

    /**
     * Get a list of resources related to the Uri
     */
    public List<String> getResourcesByUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            DmpLog.report(TAG, "getResourcesByUri uri is empty");
            return null;
        } else {
            return mUriMap.get(uri);
        }
    }

    @Override
    public String toString() {
        return "ListenConfig{" +
                "mConfig=" + mConfig +
                ", mUriMap=" + mUriMap +
                ", mActionMap=" + mActionMap +
                '}';
    }
}
