/*
 * Backs a Settings toggle for AI data collection, keyed by a fixed switch key and placed under one
 * settings category. It reads and writes the collection flag through AISearchSettingData.
 * Switching collection off also switches AI Ask off, while switching it on leaves AI Ask
 * unchanged.
 */
package com.oplus.oss.provider

import android.content.Context
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.settingstilelib.application.g

class DMPSwitchController(val context: Context?) : g() {
    override fun getSwitchKey(): String {
        return "com_oplus_dmp_aiAsk_data_collect_switch"
    }

    override fun getMetaData(): g.a {
        return g.a("com.oplus.settings.category.ia.strengthen_service")
    }

    override fun isChecked(): Boolean {
        // With no context, the switch shows as off.
        return context?.let {
            AISearchSettingData.aiDataCollectEnable(it)
        } ?: false
    }

    override fun onCheckedChanged(enable: Boolean): Boolean {
        DmpLog.debug(
            "DmpSwitchProvider",
            "onCheckedChanged  enable = $enable"
        )
        context?.run {
            AISearchSettingData.setAiDataCollectEnable(context = this, enable = enable)
            if (!enable) {
                AISearchSettingData.setAskEnable(context = this, enable = false)
            }
        }

        // Reports failure only when there is no context, because in that case nothing was written.
        return context != null
    }

    override fun getErrorMessage(enable: Boolean): String {
        return ""
    }
}
