/*
 * Holds the listening configuration that Gson fills from the JSON keys "observers" and
 * "receivers", each a list of per-resource entries. validConfig checks both lists in turn, asks
 * each entry to validate itself and logs the first entry that fails. @Keep stops code shrinking
 * from removing or renaming the class and its members, so reflective parsing still finds them.
 */
package com.oplus.oss.config.listen;

import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ListenCoreConfig {

    private static final String TAG = "ListenCoreConfig";

    @SerializedName("observers")
    public List<ObserverConfig> mObservers;

    @SerializedName("receivers")
    public List<ReceiverConfig> mReceivers;


    public List<ObserverConfig> getObservers() {
        return this.mObservers;
    }

    public List<ReceiverConfig> getReceivers() {
        return this.mReceivers;
    }

    public void setObservers(List<ObserverConfig> list) {
        this.mObservers = list;
    }

    public void setReceivers(List<ReceiverConfig> list) {
        this.mReceivers = list;
    }

    @Override
    public String toString() {
        return "ListenCoreConfig{mObservers=" + this.mObservers + ", mReceivers=" + this.mReceivers + '}';
    }

    /**
     * Observers are checked before receivers, and && stops at the first failing list, so a bad
     * observer means the receivers are never examined.
     */
    public boolean validConfig() {
        return validObservers() && validReceivers();
    }

    private boolean validObservers() {
        // A null or empty list passes with only a warning, so a config with neither key still
        // counts as valid.
        if (this.mObservers != null && this.mObservers.size() != 0) {
            for (ObserverConfig collectConfig : this.mObservers) {
                if (!collectConfig.validConfig()) {
                    Log.e(TAG, "invalid ObserverConfig: " + collectConfig.toString());
                    return false;
                }
            }
            return true;
        }
        Log.w(TAG, "null observers");
        return true;
    }

    private boolean validReceivers() {
        if (this.mReceivers != null && this.mReceivers.size() != 0) {
            for (ReceiverConfig receiverConfig : this.mReceivers) {
                if (!receiverConfig.validConfig()) {
                    Log.e(TAG, "invalid ReceiverConfig: " + receiverConfig.toString());
                    return false;
                }
            }
            return true;
        }
        Log.w(TAG, "null observers");
        return true;
    }
}
