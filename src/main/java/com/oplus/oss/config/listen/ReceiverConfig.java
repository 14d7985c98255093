/*
 * A Gson-bound entry that pairs a resource string with the action strings read from the "actions"
 * key. mResourceId has no serialized name and is filled through setResourceId.
 */
package com.oplus.oss.config.listen;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ReceiverConfig {

    @SerializedName("resource")
    private String mResource;


    @SerializedName("actions")
    public List<String> mActions;

    private int mResourceId;


    public List<String> getActions() {
        return this.mActions;
    }

    public String getResource() {
        return this.mResource;
    }

    public int getResourceId() {
        return this.mResourceId;
    }

    public void setActions(List<String> list) {
        this.mActions = list;
    }

    public void setResource(String str) {
        this.mResource = str;
    }

    public void setResourceId(int i) {
        this.mResourceId = i;
    }

    @Override
    public String toString() {
        return "ReceiverConfig{mResource='" + this.mResource + '\'' + ", mResourceId=" + this.mResourceId + ", mActions=" + this.mActions + '}';
    }

    /**
     * Performs no checks and returns true for any field values, including a null action list, so
     * it never rejects an entry in ListenCoreConfig's receiver check.
     */
    public boolean validConfig() {
        return true;
    }
}
