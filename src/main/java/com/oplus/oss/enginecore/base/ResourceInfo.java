/*
 * An immutable value holding a resource id with its version name, version code, md5 and timestamp,
 * all fixed in the constructor.
 */
package com.oplus.oss.enginecore.base;

public class ResourceInfo {
    public final int resourceId;
    public final String versionName;
    public final int versionCode;
    public final String md5;
    public final long timestamp;
    public ResourceInfo(int id, String versionName, int versionCode, String md5, long timestamp) {
        this.resourceId = id;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.md5 = md5;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Prints the md5 and timestamp raw, unlike DataRecord.toString, which passes its data through
     * DmpLog.sanitize.
     */
    @Override
    public String toString() {
        return "[resID:" + resourceId + ", verName:" + versionName + ", verCode:" + versionCode +
            ", md5:" + md5 + ", ts:" + timestamp + "]";
    }
}
