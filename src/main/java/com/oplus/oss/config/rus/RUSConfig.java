/*
 * Holds the current RUS core config and answers whether the whole feature set is disabled, whether
 * a package is blocked, and which resource settings apply to a package. The constructor and update
 * both run init. init swaps the fields under mLock, restores the previous values if any block list
 * fails to parse, and afterwards, outside the lock, records a rebuild-index version in DmpSettings
 * and pushes the AI ask setting. isBlocked, getResourceRus, isAiSearchAllowed and isDmpDisabled
 * read state under mLock. getVersion, getAISearchConfig and getVariantConfig read mCoreConfig
 * without it.
 */
package com.oplus.oss.config.rus;

import android.text.TextUtils;

import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.SystemProductNames;
import com.oplus.oss.config.ConfigUtils;
import com.oplus.oss.config.aisearch.AISearchSettingData;
import com.oplus.oss.config.oss.AiSearch;
import com.oplus.oss.config.oss.BlockList;
import com.oplus.oss.config.oss.RUSCoreConfig;
import com.oplus.oss.config.oss.ResourceRus;
import com.oplus.oss.config.oss.VariantConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RUSConfig {
    private static final String RUS_REBUILD_INDEX_VERSION = "rus_rebuild_index_version";
    private static final String TAG = "RUSConfig";
    /**
     * Stays null if the first config given is null, and getVersion then reports -1.
     */
    private RUSCoreConfig mCoreConfig;
    private boolean mDmpDisabled;
    private final Object mLock = new Object();
    /**
     * Starts true, so a package with no matching block list counts as blocked until a product
     * check sets this value.
     */
    private boolean mProductDisabledDft = true;
    private List<BlockList> mBlockLists = new ArrayList<>();
    private List<ResourceRus> mResourceRusList = new ArrayList<>();

    public RUSConfig(RUSCoreConfig rusCoreConfig) {
        init(rusCoreConfig);
    }

    private void init(RUSCoreConfig rusCoreConfig) {
        DmpLog.info(TAG, "init:" + rusCoreConfig);
        // A null config leaves all state as it was and skips the rebuild and AI ask side effects.
        if (rusCoreConfig == null) {
            DmpLog.report(TAG, "init: rusCoreConfig is null");
            return;
        }
        int curVersion = ContextUtils.getVersionCode();
        String product = SystemProductNames.getProjectName();
        synchronized (this.mLock) {
            // Snapshots are taken for rollback. mResourceRusList needs none because it is assigned
            // only after the block lists pass.
            RUSCoreConfig oldCoreConfig = this.mCoreConfig;
            boolean oldDmpDisabled = this.mDmpDisabled;
            boolean oldProductDisabledDft = this.mProductDisabledDft;
            List<BlockList> oldBlockLists = this.mBlockLists;
            this.mCoreConfig = rusCoreConfig;
            parseDmpDisabled(product, rusCoreConfig);
            // When DMP is disabled the old block lists are kept, and isBlocked returns true
            // regardless.
            if (!this.mDmpDisabled) {
                this.mBlockLists = rusCoreConfig.getBlockLists();
                for (BlockList blockList : this.mBlockLists) {
                    // Each list is evaluated against the app version code, the project name and
                    // the product default. Any failure restores the previous state and throws.
                    if (!blockList.parse(curVersion, product, this.mProductDisabledDft)) {
                        this.mCoreConfig = oldCoreConfig;
                        this.mDmpDisabled = oldDmpDisabled;
                        this.mProductDisabledDft = oldProductDisabledDft;
                        this.mBlockLists = oldBlockLists;
                        // The exception leaves init before setRebuildFlag and setAiAskEnable, so a
                        // rejected config has no side effects in DmpSettings.
                        throw new IllegalConfigException("RUS config parse error", 2007);
                    }
                }
            }
            this.mResourceRusList = rusCoreConfig.getResourceRusList();
            DmpLog.info(TAG, "init resourceRusList:" + this.mResourceRusList);
        }
        // Runs outside mLock and only after a config was accepted.
        setRebuildFlag(rusCoreConfig);
        setAiAskEnable(rusCoreConfig);
    }

    private void parseDmpDisabled(String project, RUSCoreConfig coreConfig) {
        boolean isDmpDisabled = coreConfig.isDmpDisabled();
        this.mDmpDisabled = isDmpDisabled;
        if (isDmpDisabled) {
            DmpLog.info(TAG, "parseDmpDisabled match dmpDisabled");
            return;
        }
        // The default comes from the config's block and allow product lists applied to this
        // project name. It is only recomputed when DMP is enabled.
        this.mProductDisabledDft = BlockList.isProductDisabled(project, coreConfig.getBlockProducts(), coreConfig.getAllowProducts());
        DmpLog.info(TAG, "parseDmpDisabled:" + this.mDmpDisabled + ", product:" + project + ", mResDisabledDefault:" + this.mProductDisabledDft);
    }

    private void setAiAskEnable(RUSCoreConfig rusCoreConfig) {
        AiSearch aiSearch = rusCoreConfig.mAiSearch;
        if (aiSearch != null) {
            boolean isAiAskEnable = aiSearch.isAiAskEnable();
            // The stored value is inverted: an enabled AI ask writes 0 and a disabled one writes
            // 1.
            AISearchSettingData.INSTANCE.setAiAskFeatureEnable(ContextUtils.getContext(), !isAiAskEnable ? 1 : 0);
        }
    }

    private void setRebuildFlag(RUSCoreConfig rusCoreConfig) {
        // A stored 0 means no version was recorded yet. Example: stored 0, new 12 stores 12
        // without any rebuild. Stored 12, new 13 flags every listed rebuild resource and stores
        // 13. Stored 13, new 13 does nothing.
        int oldVersion = DmpSettings.getInt(RUS_REBUILD_INDEX_VERSION, 0);
        int newVersion = rusCoreConfig.getVersion();
        if (oldVersion == 0) {
            DmpLog.info(TAG, "setRebuildFlag ignored, new version:" + newVersion);
            DmpSettings.setInt(RUS_REBUILD_INDEX_VERSION, newVersion);
        } else if (oldVersion != newVersion) {
            for (String name : rusCoreConfig.getRebuildResources()) {
                DmpLog.info(TAG, "setRebuildFlag set for " + name);
                ConfigUtils.setRebuildIndexFlag(true, name);
            }
            DmpSettings.setInt(RUS_REBUILD_INDEX_VERSION, newVersion);
        }
    }

    public AiSearch getAISearchConfig() {
        return this.mCoreConfig.mAiSearch;
    }

    /**
     * Empty or null names return null. Otherwise the first entry whose name equals pkgName wins.
     */
    public ResourceRus getResourceRus(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        synchronized (this.mLock) {
            Iterator<ResourceRus> it = this.mResourceRusList.iterator();
            while (it.hasNext()) {
                ResourceRus rus = it.next();
                if (pkgName.equals(rus.getName())) {
                    return rus;
                }
            }
            return null;
        }
    }

    public VariantConfig getVariantConfig() {
        return this.mCoreConfig.mVariantConfig;
    }

    public int getVersion() {
        // Read once into a local so the null check and the call use the same reference.
        RUSCoreConfig coreConfig = this.mCoreConfig;
        if (coreConfig == null) {
            return -1;
        }
        return coreConfig.getVersion();
    }

    public boolean isAiSearchAllowed() {
        synchronized (this.mLock) {
            if (!this.mDmpDisabled) {
                AiSearch aiSearch = this.mCoreConfig.mAiSearch;
                return aiSearch != null && aiSearch.isAiSearchAllowed(SystemProductNames.getProjectName());
            }
            DmpLog.report(TAG, "isAiSearchAllowed DMP is disabled.");
        }
        return false;
    }

    /**
     * Checks in order: DMP disabled returns true, a null package returns the product default, the
     * first block list named pkgName decides, and otherwise the product default applies.
     */
    public boolean isBlocked(String pkgName) {
        synchronized (this.mLock) {
            if (this.mDmpDisabled) {
                DmpLog.report(TAG, "isBlocked DMP is disabled.");
                return true;
            } else if (pkgName == null) {
                return this.mProductDisabledDft;
            } else {
                for (BlockList blockList : this.mBlockLists) {
                    if (pkgName.equals(blockList.getName())) {
                        return blockList.isBlocked(pkgName);
                    }
                }
                return this.mProductDisabledDft;
            }
        }
    }

    public boolean isDmpDisabled() {
        synchronized (this.mLock) {
            return this.mDmpDisabled;
        }
    }

    public void update(RUSCoreConfig rusCoreConfig) {
        init(rusCoreConfig);
    }
}
