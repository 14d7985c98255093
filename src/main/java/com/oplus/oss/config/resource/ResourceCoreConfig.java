/*
 * Holds the Gson-mapped access mode and URI contents of a resource and, while validConfig runs,
 * derives lookup tables from them. validConfig checks the access mode, then walks each UriContent,
 * records which one is the checksum and which the identification content, and gives every distinct
 * source field and every distinct dest field a serial number. The derived getters return empty
 * maps and null contents until validConfig has run.
 */
package com.oplus.oss.config.resource;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceCoreConfig {
    private static final String TAG = "ResourceCoreConfig";
    @SerializedName(value = "accessMode")
    public AccessMode mAccessMode;
    @SerializedName(value = "uriContents")
    public List<UriContent> mUriContents;
    @SerializedName(value = "fileContents")
    public List<FileContent> mFileContents;

    /**
     * Field name to type, keeping the type from the first content that declares the field.
     */
    private final Map<String, String> mSourceBriefMap;
    private final Map<String, Integer> mSourceSerialMap;
    private final Map<String, Integer> mDestSerialMap;
    private UriContent mChecksumConfig;
    private UriContent mIdentificationConfig;
    /**
     * Next serial to hand out for a new source field; the dest counter below counts apart from
     * this one.
     */
    private int mAllocSourceField;
    private int mAllocDestField;

    public ResourceCoreConfig() {
        mSourceBriefMap = new HashMap<>();
        mSourceSerialMap = new HashMap<>();
        mDestSerialMap = new HashMap<>();
        mAllocSourceField = 0;
        mAllocDestField = 0;
    }

    public AccessMode getAccessMode() {
        return mAccessMode;
    }

    public UriContent getChecksumConfig() {
        return mChecksumConfig;
    }

    public Map<String, Integer> getDestSerialMap() {
        return mDestSerialMap;
    }

    public UriContent getIdentificationConfig() {
        return mIdentificationConfig;
    }

    public Map<String, String> getSourceBriefMap() {
        return mSourceBriefMap;
    }

    public Map<String, Integer> getSourceSerialMap() {
        return mSourceSerialMap;
    }

    public List<UriContent> getUriContents() {
        return mUriContents;
    }

    public String toString() {
        return "Config{mAccessMode=" + mAccessMode + ", mUriContents=" + mUriContents + ", mFileContents=" + mFileContents + '}';
    }

    /**
     * Stops at the first invalid content, leaving the maps holding fields of the contents before
     * it. A second call adds no duplicates, since each map is checked with containsKey first.
     */
    public boolean validConfig() {
        if (!mAccessMode.validConfig()) {
            DmpLog.debug("ResourceCoreConfig", "invalid AccessMode");
            return false;
        } else {
            Iterator<UriContent> contentIterator = mUriContents.iterator();

            while (contentIterator.hasNext()) {
                UriContent ct = contentIterator.next();
                // ct.validConfig must run before the isChecksumConfig and isIdentificationConfig
                // checks, because it is what sets those flags.
                if (!ct.validConfig()) {
                    DmpLog.report("ResourceCoreConfig", "invalid mUriContent: " + ct.toString());
                    return false;
                }

                // If several contents are checksum contents, the last one wins.
                if (ct.isChecksumConfig()) {
                    mChecksumConfig = ct;
                } else if (ct.isIdentificationConfig()) {
                    mIdentificationConfig = ct;
                }

                Iterator<Data> dataIterator = ct.getSource().iterator();

                Data d;
                while (dataIterator.hasNext()) {
                    d = dataIterator.next();
                    if (!mSourceBriefMap.containsKey(d.getField())) {
                        mSourceBriefMap.put(d.getField(), d.getType());
                    }

                    // Serials follow first appearance across all contents: sources [a,b] then
                    // [b,c] give a=0, b=1, c=2.
                    if (!mSourceSerialMap.containsKey(d.getField())) {
                        mSourceSerialMap.put(d.getField(), mAllocSourceField++);
                    }
                }

                dataIterator = ct.getDest().iterator();

                while (dataIterator.hasNext()) {
                    d = dataIterator.next();
                    if (!mDestSerialMap.containsKey(d.getField())) {
                        mDestSerialMap.put(d.getField(), mAllocDestField++);
                    }
                }
            }

            return true;
        }
    }
}
