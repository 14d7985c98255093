/*
 * Gson model of supported capabilities: text parsers, similarity, clustering, sort, statistics and
 * intervention methods, search versions, resources, preloaded parsers, service status and target
 * components. validConfig checks that the required lists are present and non-empty, delegates to
 * each nested item's own validConfig, and stops at the first failure. Lookup helpers resolve a
 * resource alias, a target component by name, and whether a resource is in the encryption list;
 * that last helper also asks ConfigManager for the resource id. The search versions are parsed
 * lazily into a cached ascending integer list.
 */
package com.oplus.oss.config.oss;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.CollectionUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Keep stops code shrinking from removing or renaming the class, whose fields Gson fills by
 * reflection.
 */
@Keep
public class OSSCoreConfig {

    private static final String TAG = "OSSCoreConfig";

    @SerializedName("SupportTextParser")
    public List<String> supportTextParsers;
    @SerializedName("SupportSimilarities")
    public List<String> supportSimilarities;
    @SerializedName("SupportSearchVersionList")
    public List<String> supportSearchVersionList;
    @SerializedName("SupportClusterMethods")
    public List<String> supportClusterMethods;
    @SerializedName("SupportSortTypes")
    public List<String> supportSortTypes;
    @SerializedName("SupportStatisticsMethods")
    public List<String> supportStatisticsMethods;
    @SerializedName("SupportInterveneMethods")
    public List<String> supportInterveneMethods;
    @SerializedName("SupportResources")
    public List<SupportResource> supportResources;
    /**
     * Holds the resource keys for which isSupportEncryptionDatabase can return true.
     */
    @SerializedName("EncryptionDatabaseResourceList")
    private List<String> mEncryptionDatabaseResourceList;
    @SerializedName("AlwaysAllowedResources")
    private List<String> mAlwaysAllowedResources;
    @SerializedName("PreloadTextParsers")
    public List<PreloadTextParser> preloadTextParsers;
    @SerializedName("Region")
    private List<String> mRegions;
    @SerializedName("ServiceStatus")
    public ServiceStatus serverStatus;
    @SerializedName("TargetComponents")
    public List<TargetComponent> targetComponents;
    @SerializedName("nonCachedResources")
    private List<String> mNonCachedResources;
    /**
     * Maps a resource key to its alias. If the key is absent from the JSON this map stays null,
     * which getResourceAlias treats as having no alias.
     */
    @SerializedName("ResourceAlias")
    private Map<String, String> mResourceAlias;
    /**
     * Parsed cache of supportSearchVersionList, filled on the first getSearchVersionList call.
     */
    private List<Integer> mSearchVersionList;

    public List<String> getAlwaysAllowedResources() {
        return mAlwaysAllowedResources;
    }

    public List<String> getNonCachedResources() {
        return mNonCachedResources;
    }

    public List<PreloadTextParser> getPreloadTextParsers() {
        return preloadTextParsers;
    }

    public List<String> getRegions() {
        return mRegions;
    }

    /**
     * Returns null both when no alias map was configured and when the key has no entry.
     */
    public String getResourceAlias(String key) {
        if (mResourceAlias != null) {
            return mResourceAlias.get(key);
        }
        return null;
    }

    /**
     * Synchronized so the cache is built only once; later calls return the same list even if
     * supportSearchVersionList changes. For ["3", "1", "2"] it returns [1, 2, 3].
     * supportSearchVersionList must be non-null and numeric, since otherwise the loop or
     * Integer.parseInt throws.
     */
    public synchronized List<Integer> getSearchVersionList() {
        if (mSearchVersionList == null) {
            mSearchVersionList = new ArrayList<>();
            for (String searchVersion : supportSearchVersionList) {
                mSearchVersionList.add(Integer.parseInt(searchVersion));
            }
            mSearchVersionList.sort(new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o1 - o2;
                }
            });
        }
        return mSearchVersionList;
    }

    public ServiceStatus getServerStatus() {
        return serverStatus;
    }

    public List<String> getSupportClusterMethods() {
        return supportClusterMethods;
    }

    public List<String> getSupportInterveneMethods() {
        return supportInterveneMethods;
    }

    public List<SupportResource> getSupportResources() {
        return supportResources;
    }

    public List<String> getSupportSearchVersionList() {
        return supportSearchVersionList;
    }

    public List<String> getSupportSimilarities() {
        return supportSimilarities;
    }

    public List<String> getSupportSortTypes() {
        return supportSortTypes;
    }

    public List<String> getSupportStatisticsMethods() {
        return supportStatisticsMethods;
    }

    public List<String> getSupportTextParsers() {
        return supportTextParsers;

    }

    /**
     * Scans the list in order and returns the first component whose name equals the argument, or
     * null when none matches. targetComponents must be set before this is called.
     */
    public TargetComponent getTargetComponent(String component) {
        TargetComponent targetComponent;
        for (int i = 0; i < this.targetComponents.size(); i++) {
            targetComponent = targetComponents.get(i);
            if (targetComponent.getComponent().equals(component)) {
                return targetComponent;
            }
        }
        return null;
    }

    public List<TargetComponent> getTargetComponents() {
        return targetComponents;
    }

    /**
     * Has two gates. First, ConfigManager must resolve the key, and an id of -1 is treated as
     * invalid. Second, the key must appear in the encryption list. TextUtils.equals compares
     * null-safely, so a null entry matches only a null key.
     */
    public boolean isSupportEncryptionDatabase(String resourceKey) {
        int resourceId = ConfigManager.getInstance().getResourceId(resourceKey);
        if (resourceId == -1) {
            DmpLog.report(TAG, "in isSupportEncryptionDatabase method, resource: " + resourceKey + ", resID: " + resourceId + " is invalid");
            return false;
        }
        if (mEncryptionDatabaseResourceList == null || mEncryptionDatabaseResourceList.isEmpty()) {
            DmpLog.debug(TAG, "in isSupportEncryptionDatabase method, EncryptionDatabaseResourceList is null or empty");
            return false;
        }
        for (String resourceName : mEncryptionDatabaseResourceList) {
            if (TextUtils.equals(resourceName, resourceKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves out the encryption list, the always-allowed and non-cached resources, the regions and
     * the aliases.
     */
    @Override
    public String toString() {
        return "OSSCoreConfig{" +
                "supportTextParsers=" + supportTextParsers +
                ", supportSimilarities=" + supportSimilarities +
                ", supportSearchVersionList=" + supportSearchVersionList +
                ", searchVersionList=" + mSearchVersionList +
                ", supportClusterMethods=" + supportClusterMethods +
                ", supportSortTypes=" + supportSortTypes +
                ", supportStatisticsMethods=" + supportStatisticsMethods +
                ", supportInterveneMethods=" + supportInterveneMethods +
                ", supportResources=" + supportResources +
                ", preloadTextParsers=" + preloadTextParsers +
                ", serverStatus=" + serverStatus +
                ", targetComponents=" + targetComponents +
                '}';
    }

    /**
     * Runs three groups of checks in order. The first covers the core lists and the service
     * status, the second the search strategy lists, and the third the nested resource, preload
     * parser and component lists. Each failing group logs its own message and returns false.
     */
    public boolean validConfig() {
        if (CollectionUtils.isCollectionEmpty(this.supportSearchVersionList) ||
                CollectionUtils.isCollectionEmpty(this.supportTextParsers) ||
                serverStatus == null || !serverStatus.validConfig()) {
            DmpLog.error(TAG, "Invalid OSSConfig");
            return false;
        }
        if (CollectionUtils.isCollectionEmpty(this.supportSortTypes) ||
                CollectionUtils.isCollectionEmpty(this.supportSimilarities) ||
                CollectionUtils.isCollectionEmpty(this.supportClusterMethods) ||
                CollectionUtils.isCollectionEmpty(this.supportStatisticsMethods) ||
                CollectionUtils.isCollectionEmpty(this.supportInterveneMethods)) {
            DmpLog.error(TAG, "Invalid OSSConfig: wrong support search strategies");
            return false;
        }
        if (!validSupportResources() || !validPreloadTextParsers() || !validTargetComponents()) {
            DmpLog.error(TAG, "Invalid OSSConfig: wrong resource adapter");
            return false;
        }
        return true;
    }

    /**
     * PreloadTextParser.validConfig accepts any item, so in effect this check only requires a
     * non-empty list.
     */
    public boolean validPreloadTextParsers() {
        if (this.preloadTextParsers == null || this.preloadTextParsers.size() == 0) {
            DmpLog.error(TAG, "invalid preloadTextParsers");
            return false;
        }
        for (PreloadTextParser preloadTextParser : this.preloadTextParsers) {
            if (!preloadTextParser.validConfig()) {
                DmpLog.error(TAG, "invalid PreloadTextParser: " + preloadTextParser.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Requires at least one resource, and every resource must pass its own validConfig; the first
     * item that fails is logged.
     */
    public boolean validSupportResources() {
        if (this.supportResources == null || this.supportResources.size() == 0) {
            DmpLog.error(TAG, "invalid supportResources");
            return false;
        }
        for (SupportResource supportResource : this.supportResources) {
            if (!supportResource.validConfig()) {
                DmpLog.error(TAG, "invalid SupportResource: " + supportResource.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same rule as validSupportResources to targetComponents, which getTargetComponent
     * needs to be non-null.
     */
    public boolean validTargetComponents() {
        if (this.targetComponents == null || this.targetComponents.size() == 0) {
            DmpLog.error(TAG, "invalid targetComponents");
            return false;
        }
        for (TargetComponent targetComponent : this.targetComponents) {
            if (!targetComponent.validConfig()) {
                DmpLog.error(TAG, "invalid TargetComponent: " + targetComponent.toString());
                return false;
            }
        }
        return true;
    }
}
