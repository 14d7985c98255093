/*
 * Turns the Gson-mapped uris list into android Uri objects: the first entry becomes the base URI
 * and each later entry an extra URI, each parsed once and cached.
 */
package com.oplus.oss.config.resource;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccessMode {
    @SerializedName(value = "uris")
    public List<UriConfig> mUris;
    private Uri mBaseUri;
    private List<Uri> mExtraUriList;

    public AccessMode() {
    }

    /**
     * Needs at least one entry in mUris, the condition validConfig checks.
     */
    public Uri getBaseUri() {
        if (mBaseUri == null) {
            mBaseUri = Uri.parse(mUris.get(0).getUri());
        }

        return mBaseUri;
    }

    /**
     * With three uris, indexes 1 and 2 become extras; with one uri the result is empty.
     */
    public List<Uri> getExtraUriList() {
        if (mExtraUriList == null) {
            mExtraUriList = new ArrayList<>();

            for (int i = 1; i < mUris.size(); ++i) {
                mExtraUriList.add(Uri.parse(mUris.get(i).getUri()));
            }
        }

        return mExtraUriList;
    }

    public List<UriConfig> getUris() {
        return mUris;
    }

    public String toString() {
        return "AccessMode{mUris=" + mUris + ", mDefaultUri=" + mBaseUri + ", mExtraUriList=" + mExtraUriList + '}';
    }

    public boolean validConfig() {
        return mUris != null && mUris.size() > 0;
    }

}
