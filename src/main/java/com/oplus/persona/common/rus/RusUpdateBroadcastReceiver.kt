/*
 * Handles ROM config update broadcasts by forcing RusConfigManager to re-query each listed name
 * that this receiver was built to watch; other names are ignored.
 */
package com.oplus.persona.common.rus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oplus.persona.common.log.PsnLog

/**
 * 配置更新通知广播接收器
 * 当RUS收到ROM更新广播后会通知应用刷新Config
 *
 */
class RusUpdateBroadcastReceiver(private val configNameList: List<String>) : BroadcastReceiver() {
    companion object {
        private const val TAG = "RusUpdateBroadcastReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        PsnLog.instance.info(TAG, "onReceive")

        intent?.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST")?.let {
            for (name in it) {
                if (configNameList.contains(name)) {
                    PsnLog.instance.info(TAG, "force update config: $name")
                    // This runs synchronously in onReceive; a name repeated in the extra triggers
                    // a repeated provider query.
                    RusConfigManager.getConfig(name, forceUpdate = true)
                }
            }
        }
    }

}
