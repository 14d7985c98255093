/*
 * Tracks, per resource, which index config version is in use and whether the index must be
 * rebuilt, storing both in DmpSettings under keys built from
 * StringNormalization.capitalize(resource). getBestIndexVersion gets the available resource
 * versions (from the resource's provider, or the config default for internal resources), takes the
 * first one OSSConfig lists as supported, and returns the first index version mapped to it.
 * checkRebuildIndexFlag compares that best version with the stored one, stores the new version and
 * raises the rebuild flag when an already stored version changes. determineIndexVersion runs that
 * check only while nothing is stored, and getValidIndexVersion falls back to the configured
 * default index version and stores it.
 */
package com.oplus.oss.config;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.processor.StringNormalization;
import com.oplus.oss.config.oss.SupportResource;
import com.oplus.oss.provider.InnerProviderProxy;

import java.util.ArrayList;
import java.util.List;

public class ConfigUtils {

    private static final String TAG = "ConfigUtils";

    /**
     * Sentinel for "no version": returned when no version can be found, and used as the default
     * when the stored version is read.
     */
    private static final int INVALID_VERSION = -1;

    /**
     * Example: stored 3 and best 4 sets the rebuild flag and stores 4. Stored -1 (never set) and
     * best 4 stores 4 without the flag, since there is no earlier index to rebuild. Best -1 leaves
     * everything unchanged.
     */
    public static void checkRebuildIndexFlag(String resource) {
        int indexVersion = getBestIndexVersion(resource);
        if (INVALID_VERSION != indexVersion) {
            int curVersion = getCurrentIndexVersion(resource);
            DmpLog.info(TAG, "checkRebuildIndexFlag, resource: " + resource + ", indexVersion: " + indexVersion +
                    ", curVersion: " + curVersion);
            if (indexVersion != curVersion) {
                if (INVALID_VERSION != curVersion) {
                    ConfigUtils.setRebuildIndexFlag(true, resource);
                }
                ConfigUtils.setCurrentIndexVersion(indexVersion, resource);
            }
        }
    }

    /**
     * Acts only while no version is stored; once one is stored, later version changes are noticed
     * only by calling checkRebuildIndexFlag directly.
     */
    public static void determineIndexVersion(String resource) {
        int curVersion = getCurrentIndexVersion(resource);
        DmpLog.info(TAG, "determineIndexVersion, resource: " + resource + " determineIndexVersion" +
                ", curVersion: " + curVersion);
        if (INVALID_VERSION != curVersion) {
            return;
        }

        checkRebuildIndexFlag(resource);
    }

    /**
     * Generate chunk config file name
     * @return Chunk config file name
     */
    public static String genChunkConfigFileName() {
        return "ChunkConfig.json";
    }

    /**
     * For version 2 this yields StringNormalization.lowercase(resource) followed by "/2/", the
     * folder that IndexConfig-style readers pass to the asset reader.
     */
    public static String genConfigFileRelativePath(int indexVersion, String resource) {
        return StringNormalization.lowercase(resource) + "/" + indexVersion + "/";
    }

    /**
     * Generate index config file name
     * @return Index config file name
     */
    public static String genIndexConfigFileName() {
        return "IndexConfig.json";
    }

    public static String genResourceConfigFileName() {
        return "ResourceConfig.json";
    }

    public static String getAssetConfigFileName() {
        return "AssetConfig.json";
    }

    /**
     * Takes the versions in list order, so for provider lists, which queryResourceVersionList
     * sorts in descending order, the highest supported version wins. Example: provider [5, 4, 3]
     * with supported [3, 4] picks 4 and returns element 0 of its index version list.
     */
    public static int getBestIndexVersion(String resource) {
        int version;
        List<Integer> resourceVersionList = getResourceVersionList(resource);
        if (null == resourceVersionList) {
            version = INVALID_VERSION;
        } else {
            int resourceId = OSSConfig.getInstance().getResourceId(resource);
            for (int resourceVersion : resourceVersionList) {
                if (isResourceVersionSupported(resourceVersion, resourceId)) {
                    List<Integer> indexVersionList = OSSConfig.getInstance()
                            .getSupportResource(resourceId).getIndexVersionMap().get(resourceVersion);
                    DmpLog.info(TAG, "getBestIndexVersion list:" + indexVersionList);
                    return indexVersionList.get(0);
                }
            }
            version = INVALID_VERSION;
        }
        return version;
    }

    /**
     * Must build the same key as setCurrentIndexVersion, or the stored version would never be read
     * back.
     */
    public static int getCurrentIndexVersion(String resource) {
        String curVersionKey = StringNormalization.capitalize(resource) +
                "IndexConfig.json";
        return DmpSettings.getInt(curVersionKey, INVALID_VERSION);
    }

    /**
     * Each header is followed by an underscore and the key comes last. Example: getKey("id", "a",
     * "b") gives "a_b_id", and with no headers it gives "id".
     */
    public static String getKey(String key, String... headers) {
        StringBuilder builder = new StringBuilder();
        if (null != headers) {
            for (String header : headers) {
                builder.append(header);
                builder.append("_");
            }
        }
        return builder.append(key).toString();
    }

    public static boolean getRebuildIndexFlag(String resource) {
        String key = StringNormalization.capitalize(resource) + "IndexRebuildFlag";
        return DmpSettings.getBoolean(key, false);
    }

    /**
     * Returns null when OSSConfig has no SupportResource for the resource, when a lookup throws,
     * or when the provider returns nothing. Internal resources get a one-element list holding
     * their default resource version, without a provider call.
     */
    public static List<Integer> getResourceVersionList(String resource) {
        List<Integer> versionList = null;
        try {
            int resourceId = OSSConfig.getInstance().getResourceId(resource);
            SupportResource supportResource = OSSConfig.getInstance().getSupportResource(resourceId);
            if (null == supportResource) {
                DmpLog.report(TAG, "getResourceVersionList, no SupportResource for:" + resource);
                return null;
            }

            if (supportResource.getInternalResource()) {
                versionList = new ArrayList<>();
                versionList.add(supportResource.getDefaultResourceVersion());
                DmpLog.info(TAG, "getResourceVersionList default: " + versionList);
                return versionList;
            } else {
                String baseUri = supportResource.getBaseUri();
                versionList = queryResourceVersionList(baseUri);
            }
        } catch (IllegalArgumentException e) {
            DmpLog.error(TAG, "getIndexVersion for " + resource +
                    " IllegalArgumentException: " + e.toString());
        } catch (Exception e) {
            DmpLog.error(TAG, "getIndexVersion for " + resource + " exception: " + e.toString());
        }
        DmpLog.info(TAG, "getResourceVersionList, resource: " + resource + ", versionList: " + versionList);
        return versionList;
    }

    /**
     * Stores the fallback default, so later getCurrentIndexVersion calls return it and
     * checkRebuildIndexFlag has a stored version to compare against.
     */
    public static int getValidIndexVersion(String resource, int resourceId) {
        int version = getCurrentIndexVersion(resource);
        if (INVALID_VERSION == version) {
            version = OSSConfig.getInstance().getSupportResource(
                    resourceId).getDefaultIndexVersion();
            ConfigUtils.setCurrentIndexVersion(version, resource);
        }
        return version;
    }

    public static boolean isNeedRebuildIndex(String resource) {
        return getRebuildIndexFlag(resource);
    }

    /**
     * Returns false when the id has no SupportResource.
     */
    public static boolean isResourceVersionSupported(int resourceVersion, int resourceId) {
        boolean result = false;
        SupportResource supportResource = OSSConfig.getInstance().getSupportResource(resourceId);
        if (null != supportResource) {
            List<Integer> resourceVersionList = supportResource.getResourceVersionList();
            if (resourceVersionList.contains(resourceVersion)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Calls the method "getResourceVersionList" on the provider named by the authority of baseUri.
     * Returns null for an empty baseUri or a null Bundle, and may return null or an empty list
     * from the Bundle itself.
     */
    private static List<Integer> queryResourceVersionList(String baseUri) {
        List<Integer> versionList = null;
        if (TextUtils.isEmpty(baseUri)) {
            return null;
        }
        Uri uri = Uri.parse(baseUri);
        Bundle bundle = InnerProviderProxy.call(uri.getAuthority(), "getResourceVersionList");
        if (null == bundle) {
            return null;
        }
        versionList = bundle.getIntegerArrayList("resourceVersionList");
        if (null != versionList && !versionList.isEmpty()) {
            DmpLog.info(TAG, "get resource version list: " + versionList);
            // Sorts in place, largest first, so getBestIndexVersion tries the newest versions
            // first.
            versionList.sort((o1, o2) -> o2 - o1);
        }
        return versionList;
    }

    public static void setCurrentIndexVersion(int version, String resource) {
        String curVersionKey = StringNormalization.capitalize(resource) + "IndexConfig.json";
        DmpSettings.setInt(curVersionKey, version);
    }

    /**
     * Uses its own key, separate from the version key, so the flag and the version are stored
     * independently.
     */
    public static void setRebuildIndexFlag(boolean flag, String resource) {
        String key = StringNormalization.capitalize(resource) + "IndexRebuildFlag";
        DmpLog.info(TAG, "setRebuildIndexFlag " + resource + ":" + flag);
        DmpSettings.setBoolean(key, flag);
    }
}
