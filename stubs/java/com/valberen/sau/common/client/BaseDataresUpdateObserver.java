// Stand-in for the update client's data-resource observer (com.valberen.sau.common.client.
// BaseDataresUpdateObserver): the results of checks, downloads and installs of a resource code.
package com.valberen.sau.common.client;

public class BaseDataresUpdateObserver {
    /** resultCode 1: a new package is available; SauUpdateClient.RESULT_NO_UPDATE: none. */
    public void onDataresCheckUpdateResult(String code, int resultCode) {
    }

    public void onDataresUpdateDownloadSize(String code, long downloadSize, long totalSize, long speed, int progress) {
    }

    public void onDataresInstallResult(String code, int resultCode) {
    }
}
