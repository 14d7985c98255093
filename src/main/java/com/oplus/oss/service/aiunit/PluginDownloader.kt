/*
 * Starts a model download through DownloadApi and reports its lifecycle to an optional
 * IApiCallback as Bundles keyed by state, sizes, percent and error. downloadModel builds a
 * DownloadRequest whose UI text depends on isAiAsk, then creates a listener bound to the request's
 * scene. It registers that listener and starts the download, unless the scene is already
 * downloading. The listener maps each download event to a state code and forwards progress only
 * when the tens digit of the percentage changes. On failure it unregisters itself; on cancel it
 * either cancels the running download or unregisters.
 */
package com.oplus.oss.service.aiunit

import android.content.Context
import android.os.Bundle
import android.os.DeadObjectException
import com.oplus.aiunit.download.api.DownloadApi
import com.oplus.aiunit.download.api.DownloadRequest
import com.oplus.aiunit.download.api.DownloadUiConfig
import com.oplus.aiunit.download.core.DownloadInfo
import com.oplus.aiunit.download.core.DownloadListener
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.R
import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog

class PluginDownloader {
    /**
     * Chooses between two fixed sets of string resources for the dialog title, description and
     * retry, downloading and completion texts. isAiAsk true selects the ai_model_* set and false
     * the aiunit_model_* set.
     */
    private fun getCustomTerms(
        context: Context,
        isAiAsk: Boolean
    ): DownloadUiConfig {
        val config = DownloadUiConfig()
        if (isAiAsk) {
            config.title = context.getString(R.string.ai_model_download_terms_title)
            config.description = context.getString(R.string.ai_model_download_terms_description)
            config.downloadRetryTerm = context.getString(R.string.ai_model_download_terms_download_retry)
            config.installRetryTerm = context.getString(R.string.ai_model_download_terms_install_retry)
            config.downloadingTerm = context.getString(R.string.ai_model_download_terms_downloading)
            config.downloadCompleteTerm = context.getString(R.string.ai_model_download_terms_complete)
        } else {
            config.title = context.getString(R.string.aiunit_model_download_terms_title)
            config.description = context.getString(R.string.aiunit_model_download_terms_description)
            config.downloadRetryTerm = context.getString(R.string.aiunit_model_download_terms_download_retry)
            config.installRetryTerm = context.getString(R.string.aiunit_model_download_terms_install_retry)
            config.downloadingTerm = context.getString(R.string.aiunit_model_download_terms_downloading)
            config.downloadCompleteTerm = context.getString(R.string.aiunit_model_download_terms_complete)
        }
        return config
    }

    /**
     * Every handler packs a Bundle and sends it through safeCall. With a null callback, logging
     * and the listener bookkeeping in onFail and onCancel still run.
     */
    private fun getDownloadListener(
        scene: String,
        callback: IApiCallback?,
    ): DownloadListener = object : DownloadListener {
        // Catches only DeadObjectException, which means the callback's remote process is gone, and
        // logs it. Any other exception from onResult leaves the handler.
        private fun safeCall(
            errorCode: Int,
            errorMessage: String,
            bundle: Bundle,
        ) {
            try {
                callback?.onResult(
                    errorCode,
                    errorMessage,
                    bundle
                )
            } catch (e: DeadObjectException) {
                DmpLog.error(TAG, "aiUnit call back error,binder is dead")
            }
        }

        // Last forwarded tens bucket of the percentage, 0..9. Starting at -1 means the first
        // onProgress is always forwarded.
        var step = -0x1

        override fun onSuccess(
            fullSize: Long,
            downloadSize: Long,
            fromBreakpoint: Boolean,
        ) {
            // onFail also calls this with zero sizes, so current and total can both be 0.
            val res = Bundle().apply {
                putInt(KEY_DOWNLOAD_MODEL_STATE, DOWNLOAD_MODEL_STATE_FINISHED)
                putLong(KEY_DOWNLOAD_MODEL_PROGRESS_CURRENT, downloadSize)
                putLong(KEY_DOWNLOAD_MODEL_PROGRESS_TOTAL, fullSize)
            }
            SearchClientHolder.getSearchClient().prepare()
            safeCall(0x0, "onSuccess", res)
            DmpLog.debug(TAG, "[onSuccess] [downloadSize=${downloadSize}, totalSize=${fullSize}]")
        }

        override fun onQuery(downloadInfo: DownloadInfo?) {
            super.onQuery(downloadInfo)
        }

        override fun onProgress(
            fullSize: Long,
            progressSize: Long,
            speed: Long,
        ) {
            val res = Bundle()
            // Example: fullSize 2000 and progressSize 750 give 750f / 2000 * 100 = 37.5, which is
            // truncated to 37.
            val percent = (progressSize.toFloat() / fullSize * BASE_PERCENT).toLong()
            res.putInt(KEY_DOWNLOAD_MODEL_STATE, DOWNLOAD_MODEL_STATE_PROGRESS)
            res.putLong(KEY_DOWNLOAD_MODEL_PROGRESS_CURRENT, progressSize)
            res.putLong(KEY_DOWNLOAD_MODEL_PROGRESS_PERCENT, percent)
            res.putLong(KEY_DOWNLOAD_MODEL_PROGRESS_TOTAL, fullSize)
            // BASE_PERCENT / BASE_DECIMAL is the integer 10, so currStep is percent / 10: 37 gives
            // 3.7, which becomes bucket 3.
            val currStep = percent.toFloat() / (BASE_PERCENT / BASE_DECIMAL)
            // Only a bucket change is forwarded: 37% and 38% share bucket 3 and send once, and 40%
            // sends again. At 100%, bucket 10 % 10 = 0 differs from the previous 9, so the final
            // progress is still sent.
            if (currStep.toInt() % BASE_DECIMAL != step) {
                step = currStep.toInt() % BASE_DECIMAL
                safeCall(0x0, "onProgress", res)
                DmpLog.debug(TAG, "[onProgress] [currentSize=${progressSize/BASE_BYTES_NUM}KB, totalSize=${fullSize /BASE_BYTES_NUM}KB, percent=${percent}%, speed=${speed /BASE_BYTES_NUM}KB/s]")
            }
        }

        // Sends the same START state as onStart but without sizes, so receivers cannot tell the
        // two apart by state alone.
        override fun onPrepare(
            fullSize: Long,
            currentSize: Long,
        ) {
            val res = Bundle().apply {
                putInt(KEY_DOWNLOAD_MODEL_STATE, DOWNLOAD_MODEL_STATE_START)
            }
            safeCall(0x0, "onPrepare", res)
            DmpLog.debug(TAG, "[onPrepare] [currentSize=${currentSize}, totalSize=${fullSize}]")
        }

        override fun onStart(
            fullSize: Long,
            currentSize: Long,
        ) {
            val res = Bundle().apply {
                putInt(KEY_DOWNLOAD_MODEL_STATE, DOWNLOAD_MODEL_STATE_START)
                putLong(KEY_DOWNLOAD_MODEL_PROGRESS_CURRENT, currentSize)
                putLong(KEY_DOWNLOAD_MODEL_PROGRESS_TOTAL, fullSize)
            }
            safeCall(0x0, "onStart", res)
            DmpLog.debug(TAG, "[onStart] [currentSize=${currentSize}, totalSize=${fullSize}]")
        }

        override fun onInstall() {
            val res = Bundle().apply {
                putInt(KEY_DOWNLOAD_MODEL_STATE, DOWNLOAD_MODEL_STATE_SETUP)
            }
            safeCall(0x0, "onInstall", res)
            DmpLog.debug(TAG, "[onInstall]")
        }

        override fun onFail(errCode: Int) {
            // Unregisters first, whatever branch follows, so this callback gets no further
            // download events after a failure.
            DownloadApi.unregisterListener(scene)
            // When the code says the model is already downloaded and AIEnvHelper reports that no
            // scene download is needed, this is treated as success. onSuccess runs with zero sizes
            // and also calls prepare on the search client.
            val isPrivacyPermissionNotNeeded =
                errCode == STATUS_CODE_MODEL_ALREADY_DOWNLOADED && !AIEnvHelper.isSceneDownloadNeeded()
            if (isPrivacyPermissionNotNeeded) {
                DmpLog.debug(TAG, "AI plugin's privacy permission is granted.")
                onSuccess(0, 0, false)
                return
            }
            // Otherwise errCode is delivered twice: as the callback's result code and under the
            // errorCode key.
            val res = Bundle().apply {
                putInt(KEY_DOWNLOAD_MODEL_STATE, DOWNLOAD_MODEL_STATE_END)
                putInt(KEY_DOWNLOAD_MODEL_ERROR_CODE, errCode)
                putString(KEY_DOWNLOAD_MODEL_ERROR_MESSAGE, "plugin download failed.")
            }
            safeCall(errCode, "plugin download failed.", res)
            DmpLog.debug(TAG, "[onFail] [errorCode=$errCode, errorMsg=plugin download failed.]")
        }

        // Cancels through DownloadApi while the scene is still downloading; otherwise it only
        // drops the listener registration.
        override fun onCancel() {
            if (DownloadApi.isDownloading(scene)) {
                DownloadApi.cancelDownload(scene)
            } else {
                DownloadApi.unregisterListener(scene)
            }

            // A cancel is always reported with code -1 and state END, the same state that a
            // failure uses.
            val errorCode = -1
            val errorMsg = "plugin download canceled."
            val res = Bundle().apply {
                putInt(KEY_DOWNLOAD_MODEL_STATE, DOWNLOAD_MODEL_STATE_END)
                putInt(KEY_DOWNLOAD_MODEL_ERROR_CODE, errorCode)
                putString(KEY_DOWNLOAD_MODEL_ERROR_MESSAGE, errorMsg)
            }
            safeCall(-1, "plugin download canceled.", res)
            DmpLog.debug(TAG, "[onCancel] [errorCode=$errorCode, errorMsg=$errorMsg]")
        }
    }

    /**
     * The scene name is a fixed string, so every request shares one scene whatever the caller or
     * isAiAsk. A null caller falls back to a default package name, which is written both to the
     * request bundle and to the extras.
     */
    private fun getDownloadRequest(
        context: Context,
        isAiAsk: Boolean,
        caller: String?,
    ): DownloadRequest {
        DmpLog.info(TAG, "getDownloadRequest caller = $caller")
        val request = DownloadRequest.fromBundle(Bundle().apply {
            putString("ai::download::key::title", "ai_full_search")
            putBoolean("ai::download::key::enable_progress_ui", true)
            putBoolean("ai::download::key::enable_progress_callback", true)
            putString("ai::download::key::package_name", caller ?: "com.oplus.dmp")
        })
        request.setCustomTerms(getCustomTerms(context, isAiAsk))
        request.setSceneName("ai_full_search")
        request.setExtras(Bundle().apply {
            putString("ai::download::key::package_name", caller ?: "com.oplus.dmp")
        })
        return request
    }

    fun downloadModel(
        callback: IApiCallback?,
        isAiAsk: Boolean,
        caller: String?,
    ) {
        DmpLog.debug(TAG, "start to download model needed...")
        val context = ContextUtils.getContext()!!
        val request = getDownloadRequest(context, isAiAsk, caller)
        val scene = request.getSceneName()
        val listener = getDownloadListener(scene, callback)

        // The scene is shared, so a second call during a running download returns before
        // registering its listener. Its callback hears nothing, and only the first caller's
        // callback gets events.
        if (DownloadApi.isDownloading(scene)) {
            DmpLog.debug(TAG, "model needed is downloading, skip...")
            return
        }

        DownloadApi.registerListener(context, scene, listener)
        DownloadApi.startDownload(context, request)
    }

    /**
     * State codes sent under the state key: START for prepare and start, SETUP for install,
     * PROGRESS, FINISHED on success, and END on failure or cancel.
     */
    companion object {
        private const val TAG: String = "PluginDownloader"
        private const val DOWNLOAD_MODEL_STATE_START: Int = 0x1
        private const val DOWNLOAD_MODEL_STATE_SETUP: Int = 0x2
        private const val DOWNLOAD_MODEL_STATE_PROGRESS: Int = 0x3
        private const val DOWNLOAD_MODEL_STATE_FINISHED: Int = 0x4
        private const val DOWNLOAD_MODEL_STATE_END: Int = 0x5
        private const val KEY_DOWNLOAD_MODEL_STATE: String = "state"
        private const val KEY_DOWNLOAD_MODEL_PROGRESS_CURRENT: String = "current"
        private const val KEY_DOWNLOAD_MODEL_PROGRESS_PERCENT: String = "percent"
        private const val KEY_DOWNLOAD_MODEL_PROGRESS_TOTAL: String = "total"
        private const val KEY_DOWNLOAD_MODEL_ERROR_CODE: String = "errorCode"
        private const val KEY_DOWNLOAD_MODEL_ERROR_MESSAGE: String = "errorMessage"
        private const val STATUS_CODE_MODEL_ALREADY_DOWNLOADED: Int = 0x74
    }
}

// 下载进度计算常量
private const val BASE_PERCENT: Int = 100
/**
 * Number of progress buckets per hundred percent.
 */
private const val BASE_DECIMAL: Int = 10
/**
 * Converts byte counts to KB, used only in log text.
 */
private const val BASE_BYTES_NUM: Int = 1024
