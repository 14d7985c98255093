/*
 * A Gson-bound entry that pairs a resource string with the URI strings read from the "uris" key.
 * mResourceId has no serialized name and is filled through setResourceId.
 */
package com.oplus.oss.config.listen;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ObserverConfig {

    @SerializedName("resource")
    private String mResource;


    @SerializedName("uris")
    public List<String> mUris;

    private int mResourceId;


    public List<String> getUris() {
        return this.mUris;
    }

    public String getResource() {
        return this.mResource;
    }

    public int getResourceId() {
        return this.mResourceId;
    }

    public void setUris(List<String> list) {
        this.mUris = list;
    }

    public void setResource(String str) {
        this.mResource = str;
    }

    public void setResourceId(int i) {
        this.mResourceId = i;
    }

    @Override
    public String toString() {
        return "ReceiverConfig{mResource='" + this.mResource + '\'' + ", mResourceId=" + this.mResourceId + ", mUris=" + this.mUris + '}';
    }

    /**
     * Performs no checks and returns true for any field values, including a null URI list, so it
     * never rejects an entry in ListenCoreConfig's observer check.
     */
    public boolean validConfig() {
        return true;
    }
}
