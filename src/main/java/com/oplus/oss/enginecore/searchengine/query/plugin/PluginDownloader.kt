/*
 * Requests a plugin download through DownloadApi for one detect name and reports its progress only
 * through debug logs. TextExtractClient.initExtractor and TextReviewManager.acquire both call
 * downloadPlugin with the state read from AiToolkit.getDetectInfo, before they check whether the
 * plugin is available. The method passes three gates in order (state, permission, not already
 * downloading), then builds a DownloadRequest, attaches a listener and starts the download without
 * waiting for it to finish.
 */
package com.oplus.oss.enginecore.searchengine.query.plugin

import android.content.Context
import com.oplus.aiunit.download.api.DownloadApi
import com.oplus.aiunit.download.api.DownloadRequest
import com.oplus.aiunit.download.core.DownloadListener
import com.oplus.oss.common.utils.DmpLog

object PluginDownloader {
    private const val TAG = "PluginUtil"

    /**
     * download plugin by detect name
     * @param context
     * @param detectName plugin detect name
     * @param state plugin state, download if state==6
     */
    @JvmStatic
    fun downloadPlugin(context: Context, detectName: String, state: Int) {
        // Callers pass whatever state they read, so this gate alone decides whether a request can
        // go out; any state other than 6 ends here.
        if (state != 6) {
            DmpLog.debug(TAG, "no need to download $detectName")
            return
        }
        if (!DownloadApi.isDownloadAllowed(context)) {
            DmpLog.debug(TAG, "cannot download  $detectName")
            return
        }
        // Stops a second call for the same detectName from starting another download while the
        // first is still in progress.
        if (DownloadApi.isDownloading(detectName)) {
            DmpLog.debug(TAG, "already downloading  $detectName")
            return
        }

        val info = DownloadRequest()

        // The detect name is used as the scene name, and it is the same key later passed to
        // isDownloading, cancelDownload and unregisterListener.
        info.setSceneName(detectName)

        // Every callback only logs, except cancel and fail, which both end by calling into
        // DownloadApi with the same detectName.
        info.setListener(object : DownloadListener {
            override fun onCancel() {
                DmpLog.debug(TAG, "onCancel $detectName")
                // A cancel seen while DownloadApi still reports the name as downloading is passed
                // on as cancelDownload; otherwise only the listener is removed.
                if (DownloadApi.isDownloading(detectName)) {
                    DownloadApi.cancelDownload(detectName)
                } else {
                    DownloadApi.unregisterListener(detectName)
                }
            }

            override fun onFail(err: Int) {
                DmpLog.debug(TAG, "onFail $detectName")
                DownloadApi.unregisterListener(detectName)
            }

            override fun onInstall() {
                DmpLog.debug(TAG, "onInstall $detectName")
            }

            override fun onPrepare(full: Long, hasDownload: Long) {
                DmpLog.debug(TAG, "onPrepare $detectName full=$full, hasDownload=$hasDownload")
            }

            override fun onProgress(full: Long, hasDownload: Long, netSpeed: Long) {
                DmpLog.debug(
                    TAG,
                    "onProgress $detectName full=$full, hasDownload=$hasDownload, speed=$netSpeed"
                )
            }

            override fun onStart(full: Long, hasDownload: Long) {
                DmpLog.debug(TAG, "onStart $detectName full=$full, hasDownload=$hasDownload")
            }

            override fun onSuccess(full: Long, hasDownload: Long, breakPoint: Boolean) {
                DmpLog.debug(
                    TAG,
                    "onSuccess $detectName full=$full, hasDownload=$hasDownload, fromBreakpoint=$breakPoint"
                )
            }
        })

        // Options and the callback are all set on info before startDownload receives it.
        DownloadApi.startDownload(context, info)
        // Logged once the request is handed over; the method returns here, and any outcome arrives
        // later only through the listener logs.
        DmpLog.debug(TAG, "downloading $detectName")
    }
}
