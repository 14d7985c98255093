// Stand-in for the AI unit SDK's model download request (com.oplus.aiunit.download.api.DownloadRequest).
package com.oplus.aiunit.download.api;

import android.os.Bundle;
import com.oplus.aiunit.download.core.DownloadListener;

public class DownloadRequest {
    private final Bundle mBody;
    private DownloadUiConfig mCustomTerms;
    private String mSceneName = "";
    private Bundle mExtras;
    private DownloadListener mListener;

    public DownloadRequest() {
        this(new Bundle());
    }

    private DownloadRequest(Bundle body) {
        mBody = body;
    }

    public static DownloadRequest fromBundle(Bundle body) {
        return new DownloadRequest(body);
    }

    public void setCustomTerms(DownloadUiConfig terms) {
        mCustomTerms = terms;
    }

    public String getSceneName() {
        return mSceneName;
    }

    public void setSceneName(String sceneName) {
        mSceneName = sceneName;
    }

    public void setExtras(Bundle extras) {
        mExtras = extras;
    }

    /** The listener of this download (used when none is registered for its scene). */
    public void setListener(DownloadListener listener) {
        mListener = listener;
    }

    DownloadListener getListener() {
        return mListener;
    }
}
