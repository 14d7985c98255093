/*
 * Keeps a single process-wide RUS configuration chosen from three sources: a copy cached in
 * SharedPreferences, a bundled asset file, and a remote config provider read through RUSResolver.
 * The constructor picks a startup config once, then starts a background refresh that only rewrites
 * the cached copy. The same preferences also hold the last app version code and RUS version
 * already read, and these limit later asset and remote reads. Callers query the held RUSConfig
 * through the delegate methods, and updateRemoteConfig applies newer remote configs at runtime.
 */
package com.oplus.oss.config.rus;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.JsonFileReader;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.aisearch.AISearchSettingData;
import com.oplus.oss.config.oss.AiSearch;
import com.oplus.oss.config.oss.RUSCoreConfig;

public class RUSManager {
    private final static String APP_VERSION = "app_version";
    public final static String RUS_CONFIG_NAME = "app_dmp_config";
    private final static String RUS_VERSION = "rus_version";
    private final static String SHARED_PREF_NAME = "RUSConfig";
    private final static String TAG = "RUSManager";
    /**
     * Volatile so the double-checked locking in getInstance does not hand another thread a partly
     * built instance.
     */
    private static volatile RUSManager sInstance;

    private final RUSConfig mRUSConfig;
    private final SharedPreferences mPrefs = ContextUtils.getSharedPrefs(SHARED_PREF_NAME);

    private RUSManager() {
        RUSCoreConfig config = load();
        if (config == null) {
            // The constructor, and so getInstance, throws when prefs, assets and remote all yield
            // nothing; sInstance then stays null, so a later getInstance call tries loading again.
            throw new IllegalConfigException("no valid rus config file", 2008);
        }
        mRUSConfig = new RUSConfig(config);
        // Runs after mRUSConfig is assigned because the refresh compares candidates against its
        // version. The refresh only writes preferences; the in-memory config changes only through
        // update(), which a RUS broadcast with a newer config reaches.
        onAsyncUpdateAfterLoaded();
    }

    public static RUSManager getInstance() {
        if (sInstance == null) {
            synchronized (RUSManager.class) {
                if (sInstance == null) {
                    sInstance = new RUSManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Null counts as not newer, and so does an equal version, so rereading the current version
     * changes nothing.
     */
    private boolean isNewerConfig(RUSCoreConfig config) {
        return (config != null) && (config.getVersion() > mRUSConfig.getVersion());
    }

    /**
     * Order of preference: assets when their version is at least the cache's, else the cache, else
     * a forced asset read, else the remote config read from scratch. A config won from assets or
     * remote is written back to prefs so the next start can use the cache.
     */
    private RUSCoreConfig load() {
        RUSCoreConfig prefsConfig = readPrefsConfig();
        // Returns null unless the app version code rose since the last successful asset read: with
        // stored 120, current 120 skips the file and current 121 reads it.
        RUSCoreConfig assetsConfig = readAssetsConfig(false);
        if (assetsConfig != null && (prefsConfig == null || assetsConfig.getVersion() >= prefsConfig.getVersion())) {
            // if apk is newer, use assets
            removeConfigFromPrefs();
            saveConfigToPrefs(assetsConfig);
            return assetsConfig;
        }

        if (prefsConfig == null) {
            // if no config in SharedPreferences
            removeConfigFromPrefs();
            DmpLog.info(TAG, "load cache config failed");
            // The forced read ignores the app version gate, since the cache is gone and the gated
            // read above may have been skipped.
            RUSCoreConfig assetsFallbackConfig = readAssetsConfig(true);
            if (assetsFallbackConfig != null) {
                saveConfigToPrefs(assetsFallbackConfig);
                return assetsFallbackConfig;
            } else {
                DmpLog.error(TAG, "load assets config failed");
            }

            // An initial version of -1 lets the query accept any provider row whose version is
            // above -1.
            RUSCoreConfig remoteConfig = readRemoteRusConfig(true);
            if (remoteConfig != null) {
                saveConfigToPrefs(remoteConfig);
                return remoteConfig;
            }
            DmpLog.error(TAG, "load service config failed");
            return null;
        }
        return prefsConfig;
    }

    private void onAsyncUpdateAfterLoaded() {
        BackgroundExecutor.execute(() -> updateAssetsAndRemoteConfig());
    }

    private RUSCoreConfig parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Gson is only tried once JsonFileReader accepts the text as a JSON object; otherwise the
        // cache counts as absent and load falls back to the other sources.
        if (JsonFileReader.parseJsonObject(json) != null) {
            return GsonHelper.fromJson(json, RUSCoreConfig.class);
        }
        return null;
    }

    private RUSCoreConfig readAssetsConfig(boolean force) {
        if (!force && ContextUtils.getVersionCode() <= readVersion(APP_VERSION)) {
            return null;
        }
        RUSCoreConfig config = GsonHelper.fromJson(JsonFileReader.readAssetFile(
                "RUSConfig.json"), RUSCoreConfig.class);
        if (config != null) {
            // The version code is recorded only after a successful parse, so a broken asset file
            // is tried again on the next non-forced read; forced reads record it too.
            saveVersion(APP_VERSION, ContextUtils.getVersionCode());
        } else {
            DmpLog.error(TAG, "Load rusconfig file failed");
        }
        return config;
    }

    private RUSCoreConfig readPrefsConfig() {
        return parse(mPrefs.getString(RUS_CONFIG_NAME, null));
    }

    private RUSCoreConfig readRemoteRusConfig(boolean fromScratch) {
        // The stored RUS version limits the query to rows newer than the last one read;
        // fromScratch ignores it.
        int initVersion = fromScratch ? -1 : readVersion(RUS_VERSION);
        RUSResolver resolver = new RUSResolver(initVersion);
        String config = resolver.getConfig();
        if (config == null) {
            return null;
        }

        RUSCoreConfig rusCoreConfig = GsonHelper.fromJson(config, RUSCoreConfig.class);
        if (rusCoreConfig == null) {
            return null;
        } else {
            // Stored whenever the remote JSON parses, whether or not the caller then applies it,
            // so later non-forced reads skip that provider version.
            saveVersion(RUS_VERSION, resolver.getNewRusVersion());
        }

        return rusCoreConfig;
    }

    private int readVersion(String key) {
        // -1 when the key was never written, which lets the first asset read proceed for any
        // positive version code.
        return mPrefs.getInt(key, -1);
    }

    private void removeConfigFromPrefs() {
        mPrefs.edit().remove(RUS_CONFIG_NAME).apply();
    }

    private void saveConfigToPrefs(RUSCoreConfig config) {
        try {
            String configJson = GsonHelper.toJson(config);
            if (!TextUtils.isEmpty(configJson)) {
                // apply writes asynchronously; an empty serialization leaves the previously cached
                // JSON in place.
                mPrefs.edit().putString(RUS_CONFIG_NAME, configJson).apply();
            }
        } catch (Exception e) {
            DmpLog.warn(TAG, "saveConfigToPrefs, fail to transfer to json: " + e.getMessage());
        }
    }

    private void saveVersion(String key, int version) {
        mPrefs.edit().putInt(key, version).apply();
    }

    private void updateAssetsAndRemoteConfig() {
        // Both candidates are measured against the in-memory config, not the cache, and only the
        // higher one is saved, with ties going to remote. For example, with in-memory 3, remote 5
        // and assets 4, the remote config is saved.
        RUSCoreConfig config = readRemoteRusConfig(false);
        boolean isNeedUpdateRemote = isNewerConfig(config);

        RUSCoreConfig assetsConfig = readAssetsConfig(false);
        boolean isNeedUpdateAssets = isNewerConfig(assetsConfig);

        if (isNeedUpdateAssets && isNeedUpdateRemote) {
            if (config.getVersion() >= assetsConfig.getVersion()) {
                saveConfigToPrefs(config);
            } else {
                saveConfigToPrefs(assetsConfig);
            }
        } else if (isNeedUpdateAssets) {
            saveConfigToPrefs(assetsConfig);
        } else if (isNeedUpdateRemote) {
            saveConfigToPrefs(config);
        } else {
            DmpLog.info(TAG, "updateAssetsAndRemoteConfig: no update");
        }
    }

    public boolean canAccessAiAsk(String packageName) {
        return mRUSConfig.getAISearchConfig().canAccessAIAsk(packageName);
    }

    public RUSConfig getRUSConfig() {
        return mRUSConfig;
    }

    public boolean isAiSearchSupported() {
        return mRUSConfig.isAiSearchAllowed();
    }

    public boolean isDmpDisabled() {
        return mRUSConfig.isDmpDisabled();
    }

    public boolean isResourceBlocked(String resourceId) {
        return mRUSConfig.isBlocked(resourceId);
    }

    public RUSCoreConfig readAssetConfig() {
        // Forced, so it reads the file whatever app version is stored, and on success it also
        // records the current version code.
        return readAssetsConfig(true);
    }

    public void update(RUSCoreConfig config) {
        mRUSConfig.update(config);
    }

    /**
     * The config is saved and applied only if newer, but the AI ask setting is applied from any
     * non-null remote config. It is 0 when enabled and 1 otherwise.
     */
    public void updateRemoteConfig() {
        // Non-forced read: a repeated broadcast for a provider version already recorded returns
        // null, and the method ends at the null check below.
        RUSCoreConfig remoteRusConfig = readRemoteRusConfig(false);
        if (isNewerConfig(remoteRusConfig)) {
            saveConfigToPrefs(remoteRusConfig);
            update(remoteRusConfig);
        }
        if (remoteRusConfig == null) {
            return;
        }
        AiSearch aiSearch = remoteRusConfig.mAiSearch;
        if (aiSearch == null) {
            return;
        }
        boolean result = aiSearch.isAiAskEnable();
        AISearchSettingData.INSTANCE.setAiAskFeatureEnable(ContextUtils.getContext(), result ? 0 : 1);
    }
}
