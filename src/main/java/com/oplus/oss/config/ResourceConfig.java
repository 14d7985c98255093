/*
 * Loads one resource's settings from a JSON asset chosen by the resource's valid index version,
 * and exposes them through delegating getters. The constructor throws IllegalConfigException with
 * code 2005 when parsing yields nothing, so every created instance holds a parsed config. Whether
 * that content is valid is checked separately by validConfig.
 */
package com.oplus.oss.config;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.JsonFileReader;
import com.oplus.oss.config.resource.AccessMode;
import com.oplus.oss.config.resource.ResourceCoreConfig;
import com.oplus.oss.config.resource.UriContent;

import java.util.List;
import java.util.Map;

public class ResourceConfig {

    private static final String TAG = "ResourceConfig";
    private final String mResource;
    private final int mResourceId;
    /**
     * Not final because init assigns it only after the other fields are set.
     */
    private ResourceCoreConfig mConfig;

    public ResourceConfig(final String resource, final int resourceId) {
        mResource = resource;
        mResourceId = resourceId;
        // init reads mResource and mResourceId, which is why they are assigned first.
        if(!init()) {
            throw new IllegalConfigException("Init ResourceConfig for " +
                    resource + " failed, service degradation", 2005);
        }
    }

    public AccessMode getAccessMode() {
        return mConfig.getAccessMode();
    }

    public UriContent getChecksumConfig() {
        return mConfig.getChecksumConfig();
    }

    public Map<String, Integer> getDestSerialMap() {
        return mConfig.getDestSerialMap();
    }

    public UriContent getIdentificationConfig() {
        return mConfig.getIdentificationConfig();
    }

    public Map<String, String> getSourceBriefMap() {
        return mConfig.getSourceBriefMap();
    }

    public Map<String, Integer> getSourceSerialMap() {
        return mConfig.getSourceSerialMap();
    }

    public List<UriContent> getUriContents() {
        return mConfig.getUriContents();
    }

    private boolean init() {
        // The index version picks the asset folder through ConfigUtils; the file name does not
        // depend on the resource.
        final int indexVersion = ConfigUtils.getValidIndexVersion(mResource, mResourceId);
        final String relativePath = ConfigUtils.genConfigFileRelativePath(indexVersion, mResource);
        final String fileName = ConfigUtils.genResourceConfigFileName();
        final String content = JsonFileReader.readAssetFileAtPath(fileName, relativePath);
        DmpLog.info(TAG, "init, resource: " + mResource +
                ", version: " + indexVersion +
                ", path: " + relativePath +
                ", fileName: " + fileName);
        mConfig = GsonHelper.fromJson(content, ResourceCoreConfig.class);
        // Only a null parse result counts as failure here; checking the content is left to
        // validConfig.
        return mConfig != null;
    }

    public boolean validConfig() {
        if(mConfig == null) {
            return false;
        } else {
            return mConfig.validConfig();
        }
    }
}
