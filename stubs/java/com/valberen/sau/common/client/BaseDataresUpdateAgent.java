// Stand-in for the update client's data-resource agent (com.valberen.sau.common.client.
// BaseDataresUpdateAgent): checks for and downloads new data packages of a resource code through
// SauUpdateClient. With the update service absent no package is ever offered, so there is nothing
// to download, cancel, pause or resume.
package com.valberen.sau.common.client;

public class BaseDataresUpdateAgent {
    private final SauUpdateClient mClient;

    protected BaseDataresUpdateAgent(SauUpdateClient client) {
        mClient = client;
    }

    public void requestCheckDataresUpdate(String code) {
        mClient.checkDataresUpdate(code);
    }

    public void requestStartDataresDownload(String code, boolean wifiOnly, boolean autoInstall, boolean showNotification, boolean allowMetered) {
    }

    public void requestDataresCancelDownload(String code) {
    }

    public void requestDataresPausedDownload(String code) {
    }

    public void requestDataresResumeDownload(String code) {
    }
}
