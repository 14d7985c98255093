package com.oplus.oss.config.oss;

import com.oplus.oss.common.utils.DmpLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Local application synonyms configuration management class
 * Wrapper around the core layer configuration, provides business layer accessible interfaces
 */
public class LocalAppSynonymsConfig {

    private static final String TAG = "LocalAppSynonymsConfig";

    // Core layer configuration
    private LocalAppSynonymsCoreConfig mCoreConfig;
    // Synonyms list, for providing business layer accessible interfaces
    private final List<LocalAppSynonymsCoreConfig.SynonymItem> mSynonymsList = new ArrayList<>();

    /**
     * Constructor
     */
    public LocalAppSynonymsConfig(LocalAppSynonymsCoreConfig coreConfig) {
        internalInit(coreConfig);
    }

    /**
     * Internal initialization method
     */
    private void internalInit(LocalAppSynonymsCoreConfig coreConfig) {
        // A null config leaves the previously loaded config and list untouched.
        if (coreConfig == null) {
            DmpLog.error(TAG, "init: coreConfig is null");
            return;
        }

        this.mCoreConfig = coreConfig;
        // Cleared first so re-initialising replaces the items rather than appending to them.
        mSynonymsList.clear();
        
        // Initialize synonyms list
        if (coreConfig.getLocalApp() != null && coreConfig.getLocalApp().getSynonyms() != null) {
            mSynonymsList.addAll(coreConfig.getLocalApp().getSynonyms());
        }

        DmpLog.info(TAG, "init: loaded " + mSynonymsList.size() + " synonym items");
    }

    /**
     * Provides business layer accessible interfaces
     * Check if the specified package name exists in the configuration
     * 
     * @param pkgName Package name
     * @return true if exists, false if not exists
     */
    public boolean containsPackage(String pkgName) {
        if (pkgName == null) {
            return false;
        }
        
        // When a package appears more than once, the first item decides.
        for (LocalAppSynonymsCoreConfig.SynonymItem item : mSynonymsList) {
            if (pkgName.equals(item.getPkgName())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Get configuration statistics information
     */
    public String getConfigStats() {
        return "LocalAppSynonymsConfig{" +
                "version:" + getVersion() +
                ", itemCount:" + mSynonymsList.size() +
                ", md5:" + getMd5() +
                '}';
    }

    /**
     * Get configuration MD5
     */
    public String getMd5() {
        // Empty string when no config has been loaded.
        return mCoreConfig != null ? mCoreConfig.getMd5() : "";
    }

    /**
     * Provides business layer accessible interfaces
     * Get all synonyms of the specified package name from configuration
     * 
     * @param pkgName Package name
     * @return List of synonyms, empty list if not exists
     */
    public List<String> getSynonymsByPackageName(String pkgName) {
        if (pkgName == null) {
            return new ArrayList<>();
        }
        
        for (LocalAppSynonymsCoreConfig.SynonymItem item : mSynonymsList) {
            if (pkgName.equals(item.getPkgName())) {
                // Returned as a new list, so callers cannot change the stored synonyms through it.
                return new ArrayList<>(item.getSynonymsAppName());
            }
        }
        
        return new ArrayList<>();
    }

    /**
     * Get all synonyms list from configuration
     * 
     * @return List of synonyms list
     */
    public List<LocalAppSynonymsCoreConfig.SynonymItem> getSynonymsList() {
        // Shallow copy: the list is new, but the SynonymItem objects are shared.
        return new ArrayList<>(mSynonymsList);
    }

    /**
     * Get configuration version
     */
    public int getVersion() {
        // 0 when nothing is loaded, so update() accepts any config with a positive version.
        return mCoreConfig != null ? mCoreConfig.getVersion() : 0;
    }

    /**
     * Initialize configuration
     */
    public void init(LocalAppSynonymsCoreConfig coreConfig) {
        internalInit(coreConfig);
    }

    /**
     * Update configuration if the new version is newer than the current one
     */
    public void update(LocalAppSynonymsCoreConfig newCoreConfig) {
        if (newCoreConfig == null) {
            DmpLog.report(TAG, "update: config is null");
            return;
        }

        // Strictly greater: an equal version is ignored even if its content or md5 differs.
        if (newCoreConfig.getVersion() > getVersion()) {
            init(newCoreConfig);
            DmpLog.info(TAG, "update: config updated to version " + newCoreConfig.getVersion());
        } else {
            DmpLog.info(TAG, "update: config version " + newCoreConfig.getVersion() + 
                    " is not newer than current " + getVersion());
        }
    }

}
