/*
 * Runs and tracks search-index creation as an Android service. onStartCommand reads a work type
 * and an AI-ask flag from the intent. Foreground work goes through checkStore, which either shows
 * a low-storage failure notice or shows a start notification, registers a work-state listener and
 * dispatches vectorize work once; background work is dispatched directly. For AI-ask, a coroutine
 * polls total progress every two seconds, refreshing a notification and posting progress through
 * the binder until the listener flags failure or completion. The binder from onBind must exist
 * before that polling can start, and createIndexing and indexFailed are shared by the start path,
 * the poll loop and the listener.
 */
package com.oplus.oss.service

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.oplus.aiunit.toolkits.AiToolkit
import com.oplus.aiunit.toolkits.callback.ResultCallback
import com.oplus.oss.IndexCheckManager
import com.oplus.oss.R
import com.oplus.oss.bussiness.framework.WorkStatusMonitor
import com.oplus.oss.bussiness.framework.WorkStatusMonitor.WorkStateListener
import com.oplus.oss.bussiness.framework.WorkStatusMonitor.WorkStatus
import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.ai.AISearchIndexDispatcher
import com.oplus.oss.common.ai.AiConfigStatus
import com.oplus.oss.common.ai.util.AiSearchNotificationUtil
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.eventtrack.BuriedModel
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.enginecore.indexengine.IndexProgressHelper
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.CloudSearchResourceRegistry
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DMPService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The running AI-ask progress poll loop; it is cancelled before a new one starts, so a
     * repeated start keeps one loop.
     */
    private var progressJob: Job? = null
    private var createIndexing = false

    //记录建索引是否失败
    private var indexFailed = false
    /**
     * Null until onBind runs; onUnbind and showStartNotification read it through a safe cast.
     */
    private var binder: IBinder? = null
    override fun onBind(intent: Intent?): IBinder {
        DmpLog.debug(TAG, "DMPService service on bind")
        binder = DMPBinder()
        // Runs the configuration request off the main thread without waiting for it; only a
        // callback result of 1 records the update timestamp.
        CoroutineScope(Dispatchers.IO).launch {
            if (DMPInfo.getInstance().isAiAskSupported() && AIEnvHelper.isNeedUpdateAIConfig()) {
                AiToolkit.requestConfigurationUpdate(ContextUtils.getContext(), object : ResultCallback {
                    override fun onResult(result: Int) {
                        if (result == 1) {
                            AiConfigStatus.setUpdateTimestamp(System.currentTimeMillis())
                        }
                        DmpLog.info(TAG, "call AISettings.requestConfigurationUpdate $result")
                    }
                })
            }
        }
        // The intent or its package may be null, so prepareResources can receive null.
        CloudSearchResourceRegistry.prepareResources(intent?.getPackage())
        return binder as DMPBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        DmpLog.debug(TAG, "DMPService service onUnbind")
        // Null here when the service was never bound, so there is no observer to clear.
        val dmpBinder = binder as? DMPBinder
        if (dmpBinder != null) {
            CoroutineScope(Dispatchers.IO).launch { dmpBinder.settingObserver?.clear() }
        } else {
            DmpLog.report(TAG, "onUnbind: binder is null or not DMPBinder type, skip clear settingObserver")
        }
        return super.onUnbind(intent)
    }

    private fun checkStore(dispatchType: String, isAiAsk: Boolean) {
        // When storage is low, nothing is dispatched and no listener is added; only a failure
        // notification appears after DELAY_TIME (one second).
        if (StorageUtils.isLowStorageNow()) {
            MainScope().launch {
                delay(DELAY_TIME)
                showNotification(
                    AiSearchNotificationUtil.createAiSearchNotification(
                        this@DMPService, getText(
                            isAiAsk, R.string.create_index_fail_title, R.string.ai_create_index_fail_title
                        ), getLowStorageText(
                            isAiAsk, R.string.create_index_fail_low_storage_space, R.string.ai_create_index_low_storage_space
                        ), isAiAsk, true
                    )
                )
            }
        } else {
            showStartNotification(isAiAsk)
            addWorkStateListener(isAiAsk)
            // Repeated start commands dispatch only once. The flag is cleared by a FAIL_OTHER or a
            // completed SUCCESS state, or when the dispatch left no work to wait for.
            if (!createIndexing) {
                createIndexing = true
                // When the dispatch job ends with no works left to wait on, the flag is cleared so
                // a later start can dispatch again.
                AISearchIndexDispatcher.dispatchVectorizeWork(dispatchType).invokeOnCompletion {
                    if (!IndexProgressHelper.hasWorks()) createIndexing = false
                }
            }
        }
    }

    private fun getText(isAiAsk: Boolean, resId: Int, aiAskResId: Int): String {
        return if (isAiAsk) {
            getString(aiAskResId)
        } else {
            getString(resId)
        }
    }

    private fun getLowStorageText(isAiAsk: Boolean, resId: Int, aiAskResId: Int): String {
        return if (isAiAsk) {
            // The size text is formatted only into the AI-ask string; the plain string takes no
            // argument.
            val size="500M"
            getString(aiAskResId, size)
        } else {
            getString(resId)
        }
    }

    private fun showStartNotification(isAiAsk: Boolean) {
        if (isAiAsk) {
            progressJob?.cancel()
            //代表当前建索引没有失败
            indexFailed=false
            var progress= IndexProgressHelper.getTotalProgress()
            //通过 binder 回调，更新进度
            val binder = binder as? DMPBinder ?: run {
                DmpLog.report(TAG, "showStartNotification: binder is null, cannot post progress callback")
                return
            }
            // The first notification passes canOperate true, so it is not marked as blocking
            // manual cancel; later updates pass false.
            createProgressNotification(progress, true)
            progressJob = CoroutineScope(Dispatchers.IO).launch {
                delay(PROGRESS_INTERVAL)
                // Stops on failure, on progress reaching 100 or on the completion flag. For
                // example, a reading of 40 shows "40%" and posts 40, then the loop waits another
                // two seconds.
                while (!indexFailed&&progress < MAX_PROGRESS && !IndexCheckManager.indexCreateComplete) {
                    progress = IndexProgressHelper.getTotalProgress()
                    if (progress > 0 && AISearchIndexDispatcher.isBusy()) {
                        AISearchIndexDispatcher.unfreezeDispatch()
                    }
                    createProgressNotification(progress, false)
                    binder.postProgressCallback(progress)
                    delay(PROGRESS_INTERVAL)
                }
                // Runs when the loop ends without failure, including when the completion flag ends
                // it below 100, and then shows the completed notification.
                if (!indexFailed){
                    createProgressNotification(MAX_PROGRESS, false)
                    AISearchIndexDispatcher.unfreezeDispatch()

                }
            }
        } else {
            val title = getString(R.string.create_index_progress_title)
            val content = getString(R.string.create_index_progress_content)
            showNotification(
                AiSearchNotificationUtil.createAiSearchNotification(
                    this, title, content, false, intent = false
                )
            )
            // Removing pending callbacks restarts the 15-minute timer that cancels the index
            // notification.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ AiSearchNotificationUtil.cancelIndexNotification() }, DELAY_CANCEL_NOTIFICATION)
        }
    }

    private fun addWorkStateListener(isAiAsk: Boolean) {
        WorkStatusMonitor.addListener(TYPE_CREATE_INDEX, object : WorkStateListener {
            override fun onWorkStateChange(mResource: String, workName: String, status: WorkStatus) {
                val title: String
                val content: String
                // Once creation is complete, later state changes only unfreeze dispatch and show
                // nothing.
                if (IndexCheckManager.indexCreateComplete) {
                    AISearchIndexDispatcher.unfreezeDispatch()
                    return
                } else if (status == WorkStatus.FAIL_OTHER) {
                    createIndexing = false
                    indexFailed=true
                    WorkStatusMonitor.isIndexWorkRunning = false
                    AiSearchNotificationUtil.cancelIndexNotification()
                    handler.removeCallbacksAndMessages(null)
                    AISearchIndexDispatcher.unfreezeDispatch()
                    return
                } else if (status == WorkStatus.SUCCESS && (WorkStatusMonitor.isWorkCompleted())) {
                    createIndexing = false
                    WorkStatusMonitor.isIndexWorkRunning = false
                    IndexCheckManager.indexCreateComplete = true
                    AISearchIndexDispatcher.unfreezeDispatch()
                    title = getString(R.string.create_index_complete_title)
                    content = getString(R.string.create_index_complete_content)
                    DmpSettings.setBoolean("DmpIndexCreateComplete", true)
                    BuriedManager.getInstance().submit(BuriedModel.createIndexFailEvent(900005, null))
                } else {
                    title = ""
                    content = ""
                }
                // Only the non-AI-ask path shows the completion notification here; AI-ask gets it
                // from the poll loop. Empty content marks an intermediate state, for which nothing
                // is shown.
                if (!isAiAsk) {
                    if (content.isEmpty()) {
                        return
                    }
                    // Clears the pending 15-minute cancel so it does not remove the completion
                    // notification.
                    handler.removeCallbacksAndMessages(null)
                    val notification = AiSearchNotificationUtil.createAiSearchNotification(
                        this@DMPService, title, content, false
                    )
                    showNotification(notification)
                }
            }
        })
    }

    private fun showNotification(notification: Notification?) {
        // Without the notification permission the notification is dropped. Every notification uses
        // id 100, so each one replaces the last.
        if (notification != null && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(100, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown extra falls to the error branch; both foreground types share
        // the storage check.
        when (val dispatchType = intent?.getStringExtra(WORK_TYPE)) {
            "FOREGROUND_WORK", "FOREGROUND_WORK_WITH_FREEZE_DISPATCH" -> {
                DmpLog.debug(TAG, "start foreground dmp service")
                // The intent is non-null here because the work type was read from it.
                checkStore(dispatchType, intent?.getBooleanExtra(IS_AI_ASK, false) ?: false)
            }

            "BACKGROUND_WORK" -> {
                DmpLog.debug(TAG, "start background dmp service")
                // Background work skips the storage check, notifications, the listener and the
                // createIndexing guard.
                AISearchIndexDispatcher.dispatchVectorizeWork(dispatchType)
            }
            else -> DmpLog.error(TAG, "Unsupported dispatch vectorize work type: $dispatchType")
        }
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Progress below 100 shows a percentage; 100 or more shows the completed text and traces the
     * finished event. For example, 57 with canOperate false shows "57%", has jump disabled and
     * sets notManualCancelEnable true; 100 enables the jump and leaves the notification
     * cancellable.
     */
    private fun createProgressNotification(progress: Int, canOperate: Boolean) {
        val title: String
        val content: String
        if (progress < MAX_PROGRESS) {
            title = getString(R.string.init_ai_search)
            content = getString(R.string.init_ai_search_progress, "$progress%")
        } else {
            AIAskEvent.traceStatusHandle(INDEX_FINISHED, CARD_STATE_SHOW)
            title = getString(R.string.init_ai_search_complete)
            content = getString(R.string.ai_create_index_can_use)
        }
        val navigationJumpEnable = progress >= MAX_PROGRESS
        val notManualCancelEnable = (progress < MAX_PROGRESS && !canOperate)
        showNotification(
            AiSearchNotificationUtil.createAiSearchNotification(
                this, title, content, true,
                intent = navigationJumpEnable,
                notManualCancelEnable = notManualCancelEnable
            )
        )
    }

    companion object {
        private const val TAG = "DMPService"
        const val WORK_TYPE: String = "workType"
        const val IS_AI_ASK: String = "isAiAsk"
        private const val DELAY_TIME: Long = 1000L
        private const val TYPE_CREATE_INDEX = "createIndexActivity"
        private const val PROGRESS_INTERVAL = 2000L
        private const val MAX_PROGRESS = 100
        private const val CARD_STATE_SHOW = "show"
        const val INDEX_FINISHED = "IndexFinished"
        /**
         * 15 × 60 × 1000 = 900000 ms.
         */
        private const val DELAY_CANCEL_NOTIFICATION = 15 * 60 * 1000L // 15分钟，单位：毫秒
    }
}
