// Stand-in for the AI unit SDK download callback as the app implements it (com.oplus.aiunit.download.core.e).
package com.oplus.aiunit.download.core;

public interface e {
    void onCancel();

    void onFail(int err);

    void onInstall();

    void onPrepare(long full, long hasDownload);

    void onProgress(long full, long hasDownload, long netSpeed);

    void onStart(long full, long hasDownload);

    void onSuccess(long full, long hasDownload, boolean breakPoint);
}
