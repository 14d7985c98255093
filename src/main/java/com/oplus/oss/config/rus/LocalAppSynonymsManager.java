/*
 * Keeps one live local app synonyms config, chosen from three versioned sources: a JSON copy
 * cached in shared preferences, the bundled asset file, and a row from the remote update provider.
 * Construction loads a config synchronously and throws when no source gives one. It then schedules
 * a background pass that replaces the live config with the asset or remote config if either is
 * strictly newer. The same preferences file also holds the app version code at which assets were
 * last read and the last remote version taken, so later reads skip sources that have not changed.
 * Newer configs from the update passes are written to preferences before they are applied.
 */
package com.oplus.oss.config.rus;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.JsonFileReader;
import com.oplus.oss.config.oss.LocalAppSynonymsConfig;
import com.oplus.oss.config.oss.LocalAppSynonymsCoreConfig;

public class LocalAppSynonymsManager {
    private static final String APP_VERSION = "app_version";
    public static final String LOCAL_APP_SYNONYMS_CONFIG_NAME = "local_app_synonyms_config";
    private static final String RUS_VERSION = "rus_version";
    private static final String SHARED_PREF_NAME = "LocalAppSynonymsConfig";
    private static final String TAG = "LocalAppSynonymsManager";
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile LocalAppSynonymsManager sInstance = null;
    private final LocalAppSynonymsConfig mLocalAppSynonymsConfig;
    /**
     * Field initializers run before the constructor body, so mPrefs is ready when the constructor
     * calls load().
     */
    private final SharedPreferences mPrefs = ContextUtils.getSharedPrefs(SHARED_PREF_NAME);

    private LocalAppSynonymsManager() {
        LocalAppSynonymsCoreConfig localConfig = load();
        if (localConfig == null) {
            throw new IllegalConfigException("no valid local app synonyms config file", 2012);
        }
        this.mLocalAppSynonymsConfig = new LocalAppSynonymsConfig(localConfig);
        // Scheduled only after mLocalAppSynonymsConfig is assigned, because the background pass
        // compares against it and updates it.
        onAsyncUpdateAfterLoaded();
    }

    public static LocalAppSynonymsManager getInstance() {
        if (sInstance == null) {
            synchronized (LocalAppSynonymsManager.class) {
                if (sInstance == null) {
                    sInstance = new LocalAppSynonymsManager();
                }
            }
        }
        return sInstance;
    }

    private boolean isNewerConfig(LocalAppSynonymsCoreConfig config) {
        // A null config is never newer, and an equal version does not count. For example, live 5
        // and candidate 5 gives false, while candidate 6 gives true.
        return config != null && config.getVersion() > this.mLocalAppSynonymsConfig.getVersion();
    }

    /**
     * Picks the asset config when it is at least as new as the cache, otherwise the cache. When
     * neither is available it falls back to a forced asset read and then to a forced remote read.
     * An unforced asset read returns null unless the app version code has risen since the last
     * read. So on an ordinary restart the cached copy is used. Example: cache version 5 with asset
     * version 5 after an app upgrade picks the asset.
     */
    private LocalAppSynonymsCoreConfig load() {
        LocalAppSynonymsCoreConfig serConfig = readPrefsConfig();
        LocalAppSynonymsCoreConfig assConfig = readAssetsConfig(false);
        // Prefer the bundled asset config when it is at least as new as the cached one
        if (assConfig != null && (serConfig == null || assConfig.getVersion() >= serConfig.getVersion())) {
            // Clears the old entry first, because saveConfigToPrefs writes nothing when
            // serialization fails or gives empty text.
            removeConfigFromPrefs();
            saveConfigToPrefs(assConfig);
            return assConfig;
        } else if (serConfig != null) {
            return serConfig;
        } else {
            // Here the cached string was absent or did not parse, so it is cleared before the
            // fallbacks run.
            removeConfigFromPrefs();
            DmpLog.info(TAG, "load cache config failed");
            // The forced read ignores the app version gate that made the first asset read return
            // null.
            LocalAppSynonymsCoreConfig assConfig2 = readAssetsConfig(true);
            if (assConfig2 != null) {
                saveConfigToPrefs(assConfig2);
                return assConfig2;
            }
            DmpLog.error(TAG, "load assets config failed");
            // A forced remote read starts from version -1, so any provider row with a version
            // above -1 qualifies.
            LocalAppSynonymsCoreConfig rusConfig = readRemoteConfig(true);
            if (rusConfig != null) {
                saveConfigToPrefs(rusConfig);
                return rusConfig;
            }
            DmpLog.error(TAG, "load service config failed");
            return null;
        }
    }

    private void onAsyncUpdateAfterLoaded() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                LocalAppSynonymsManager.this.updateAssetsAndRemoteConfig();
            }
        });
    }

    /**
     * Returns null for null or empty text, and for text that JsonFileReader.parseJsonObject
     * rejects, before Gson maps it.
     */
    private LocalAppSynonymsCoreConfig parse(String config) {
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        if (JsonFileReader.parseJsonObject(config) != null) {
            return GsonHelper.fromJson(config, LocalAppSynonymsCoreConfig.class);
        }
        return null;
    }

    /**
     * Unless forced, reads only when the current version code is above the stored app_version (-1
     * when absent). Example: stored 100, current 100 returns null; current 101 reads the file and
     * stores 101. The version is stored on every successful parse, even if the caller then
     * discards the config.
     */
    private LocalAppSynonymsCoreConfig readAssetsConfig(boolean forceUpdate) {
        if (!forceUpdate && ContextUtils.getVersionCode() <= readVersion(APP_VERSION)) {
            return null;
        }
        String configStr = JsonFileReader.readAssetFile("LocalAppSynonymsConfig.json");
        LocalAppSynonymsCoreConfig localAppSynonymsCoreConfig = GsonHelper.fromJson(configStr, LocalAppSynonymsCoreConfig.class);
        if (localAppSynonymsCoreConfig == null) {
            DmpLog.error(TAG, "Load local app synonyms config file failed");
            return null;
        }
        saveVersion(APP_VERSION, ContextUtils.getVersionCode());
        return localAppSynonymsCoreConfig;
    }

    private LocalAppSynonymsCoreConfig readPrefsConfig() {
        return parse(this.mPrefs.getString(LOCAL_APP_SYNONYMS_CONFIG_NAME, null));
    }

    /**
     * Unforced reads ask only for rows newer than the stored rus_version.
     */
    private LocalAppSynonymsCoreConfig readRemoteConfig(boolean forceUpdate) {
        int curRusVersion;
        if (forceUpdate) {
            curRusVersion = -1;
        } else {
            curRusVersion = readVersion(RUS_VERSION);
        }
        LocalAppSynonymsResolver resolver = new LocalAppSynonymsResolver(curRusVersion);
        String configStr = resolver.getConfig();
        if (configStr == null) {
            return null;
        }
        LocalAppSynonymsCoreConfig localAppSynonymsCoreConfig = GsonHelper.fromJson(configStr, LocalAppSynonymsCoreConfig.class);
        if (localAppSynonymsCoreConfig == null) {
            return null;
        }
        // The stored remote version moves forward only after the text parses, so a row that fails
        // to parse is requested again next time.
        saveVersion(RUS_VERSION, resolver.getNewRusVersion());
        return localAppSynonymsCoreConfig;
    }

    private int readVersion(String key) {
        // -1 marks a key that was never written, so any real version compares as greater.
        return this.mPrefs.getInt(key, -1);
    }

    private void removeConfigFromPrefs() {
        this.mPrefs.edit().remove(LOCAL_APP_SYNONYMS_CONFIG_NAME).apply();
    }

    /**
     * Serialization errors are logged and swallowed, and empty output leaves preferences
     * unchanged.
     */
    private void saveConfigToPrefs(LocalAppSynonymsCoreConfig config) {
        try {
            String jsonStr = GsonHelper.toJson(config);
            if (!TextUtils.isEmpty(jsonStr)) {
                this.mPrefs.edit().putString(LOCAL_APP_SYNONYMS_CONFIG_NAME, jsonStr).apply();
            }
        } catch (Exception e) {
            DmpLog.report(TAG, "saveConfigToPrefs, fail to transfer to json: " + e.getMessage());
        }
    }

    private void saveVersion(String item, int version) {
        this.mPrefs.edit().putInt(item, version).apply();
    }

    /**
     * Both sources are read, and each is kept only if strictly newer than the live config. When
     * both qualify, remote wins ties. Example: live 3, remote 5, asset 5 picks remote; asset 6
     * picks asset.
     */
    private void updateAssetsAndRemoteConfig() {
        LocalAppSynonymsCoreConfig serConfig = readRemoteConfig(false);
        boolean canServiceUp = isNewerConfig(serConfig);
        LocalAppSynonymsCoreConfig assConfig = readAssetsConfig(false);
        boolean canAssetsUp = isNewerConfig(assConfig);
        if (canAssetsUp && canServiceUp) {
            if (serConfig.getVersion() >= assConfig.getVersion()) {
                saveConfigToPrefs(serConfig);
                this.mLocalAppSynonymsConfig.update(serConfig);
                return;
            }
            saveConfigToPrefs(assConfig);
            this.mLocalAppSynonymsConfig.update(assConfig);
        } else if (canAssetsUp) {
            saveConfigToPrefs(assConfig);
            this.mLocalAppSynonymsConfig.update(assConfig);
        } else if (canServiceUp) {
            saveConfigToPrefs(serConfig);
            this.mLocalAppSynonymsConfig.update(serConfig);
        } else {
            DmpLog.info(TAG, "updateAssetsAndRemoteConfig: no update");
        }
    }

    public LocalAppSynonymsConfig getLocalAppSynonymsConfig() {
        return this.mLocalAppSynonymsConfig;
    }

    /**
     * Forced, so it always rereads the asset file and, on success, overwrites the stored
     * app_version.
     */
    public LocalAppSynonymsCoreConfig readAssetConfig() {
        return readAssetsConfig(true);
    }

    /**
     * Applies the given config in memory only and does not write it to preferences.
     */
    public void update(LocalAppSynonymsCoreConfig config) {
        this.mLocalAppSynonymsConfig.update(config);
    }

    /**
     * Runs synchronously, with a provider query and a preferences write, so callers such as the
     * receiver call it from a background thread.
     */
    public void updateRemoteConfig() {
        LocalAppSynonymsCoreConfig serConfig = readRemoteConfig(false);
        if (isNewerConfig(serConfig)) {
            saveConfigToPrefs(serConfig);
            this.mLocalAppSynonymsConfig.update(serConfig);
        }
    }
}
