package com.oplus.oss.config.resource;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a resource's access mode "uris" list; the first is the base uri.
 */
public class UriConfig {
    @SerializedName(value = "uri")
    private String mUri;

    public String getUri() {
        return mUri;
    }

    public String toString() {
        return "UriConfig{mUri=" + mUri + '}';
    }
}
