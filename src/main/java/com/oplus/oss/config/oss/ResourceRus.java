/*
 * Carries one entry of the resourceRusList array, a name and an internal index version, both
 * filled by Gson through their serialized keys.
 */
package com.oplus.oss.config.oss;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

public class ResourceRus {
    private static final String TAG = "ResourceRus";
    @SerializedName(value = "name")
    private String mName;
    @SerializedName(value = "indexInternalVersion")
    private int mIndexInternalVersion;

    public int getIndexInternalVersion() {
        return mIndexInternalVersion;
    }

    public String getName() {
        return mName;
    }

    public void setIndexInternalVersion(int indexInternalVersion) {
        mIndexInternalVersion = indexInternalVersion;
    }

    public void setName(String str) {
        mName = str;
    }

    /**
     * Renders as [name:..., indexInternalVersion:...]; an unset name prints as null and an unset
     * version as 0.
     */
    @NotNull
    public String toString() {
        return "[name:" + mName + ", " + "indexInternalVersion:" + mIndexInternalVersion + "]";
    }
}
