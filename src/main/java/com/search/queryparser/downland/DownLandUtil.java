/*
 * Drives a data-resource update agent for one business code. init must run before any request
 * method, since each of them calls the agent it stores. When a check result arrives with
 * resultCode 1, the observer starts the download at once. Other result codes, progress reports and
 * install results are ignored.
 */
package com.search.queryparser.downland;

import android.content.Context;

import com.valberen.sauaar.client.DataresUpdateObserver;
import com.valberen.sauaar.client.SauDataresUpdateAgent;

public class DownLandUtil {

    private static final String TAG = "DownLandUtil";

    /**
     * Sent with every request; SAUUpdateBroadcastUtil matches incoming broadcasts against the same
     * literal.
     */
    public static final String BIZ_CODE = "DMPDICTIONARYUPDATE";

    private SauDataresUpdateAgent mAgent;
    public void init(Context mContext) {
        mAgent = SauDataresUpdateAgent.getInstance(mContext,
                new DataresUpdateObserver() {

                    @Override
                    public void onDataresCheckUpdateResult(String code, int resultCode) {
                        switch (resultCode) {
                            // Result 1 means a new package was found, so the download is started
                            // without waiting for a caller.
                            case 1:
                                // 检测到SAU有新包
                                requestDownloadStart();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onDataresUpdateDownloadSize(String code, long downloadSize,
                                                            long totalSize, long speed, int progress) {
                    }

                    @Override
                    public void onDataresInstallResult(String code, int resultCode) {
                    }
                });
    }

    //检测SAU是否更新
    public void requestCheck() {
        // Throws NullPointerException if init has not been called on this instance.
        mAgent.requestCheckDataresUpdate(BIZ_CODE);
    }

    // 开始下载
    public void requestDownloadStart() {
        mAgent.requestStartDataresDownload(BIZ_CODE,true, true, true, true);
    }
    // 取消下载
    public void requestDownloadCancel() {
        mAgent.requestDataresCancelDownload(BIZ_CODE);
    }
    // 暂停下载
    public void requestDownloadPause() {
        mAgent.requestDataresPausedDownload(BIZ_CODE);
    }
    // 恢复下载
    public void requestDownloadResume() {
        mAgent.requestDataresResumeDownload(BIZ_CODE);
    }
}
