/*
 * When the app reports ready, it checks on an IO coroutine whether the shared client from
 * SearchClientHolder is running. If it is, it asks AISearchIndexDispatcher to dispatch vectorize
 * work as BACKGROUND_WORK; otherwise it only logs.
 */
package com.oplus.oss.common.ai.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oplus.oss.common.ai.AISearchIndexDispatcher
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.initialization.AppInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val TAG = "PluginDownloadReceiver"

/**
 * 接收 AI 插件下载完成广播的 BroadcastReceiver
 */
class PluginDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            DmpLog.report(TAG, "receiver: get null intent or context")
            return
        }

        //应用不可用时不处理
        if (!AppInitializer.getInstance().waitForAppReady()) {
            DmpLog.debug(TAG, "isAppAvailable=false, nothing can do, just return")
            return
        }

        // A new scope is created for each broadcast and is not cancelled here. onReceive returns
        // as soon as launch is called, so the check and the dispatch run after the receiver has
        // finished.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            if (SearchClientHolder.getSearchClient().isRunning()) {
                DmpLog.info(TAG, "receiver: new version, need to update vector data, dispatch work")
                AISearchIndexDispatcher.dispatchVectorizeWork("BACKGROUND_WORK")
            } else {
                DmpLog.report(
                    TAG,
                    "receiver: invalid broadcast, no need to update vector data, skip"
                )
            }
        }
    }
}
