/*
 * Keeps the on/off state and consent flags of an AI ask feature across Settings.Global,
 * Settings.System, AppSettings.Global and DmpSettings, storing booleans in the settings tables as
 * int 1 and 0. setAiAskEnableState refreshes the disable flag in the background: it may first
 * request an AI configuration update, and then setSettingData derives the flag from the search
 * client's support check. Per-resource flags are keyed by KEY_APP_PREFIX plus each resource name
 * from the RUS config. The @Synchronized methods share this object's monitor, so they run one at a
 * time within the process.
 */
package com.oplus.oss.config.aisearch

import android.content.Context
import android.provider.Settings
import com.oplus.aiunit.toolkits.callback.ResultCallback
import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.ai.AiConfigStatus
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.providers.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

object AISearchSettingData {
    private const val TAG = "AISettingDataHelper"
    const val AI_ASK_ENABLE = "com_oplus_dmp_aiAsk_switch"
    const val AI_ASK_DATA_COLLECT_ENABLE = "com_oplus_dmp_aiAsk_data_collect_switch"
    private const val AI_ASK_USER_ENABLE = "com_oplus_dmp_aiAsk_user_swtich"
    private const val AI_ASK_ARROW_NETWORK = "com_oplus_dmp_aiAsk_arrow_network"
    private const val AI_ASK_DISABLE = "com.oplus.dmp.aiask.disable"
    private const val AI_ASK_APP_DATA_DELETED = "com_oplus_dmp_aiAsk_app_data_deleted"
    const val KEY_APP_PREFIX = "ai_support_app_name_"

    @JvmStatic
    fun setAiAskEnableState(enable: Boolean) {
        // Each call starts a new coroutine on the IO dispatcher and returns at once, so the flag
        // may not be updated yet when the caller continues. When an update is needed, the flag is
        // written only inside the update callback; otherwise it is written straight away.
        CoroutineScope(Dispatchers.IO).launch {
            if (AIEnvHelper.isNeedUpdateAIConfig()) {
                com.oplus.aiunit.toolkits.AiToolkit.requestConfigurationUpdate(
                    ContextUtils.getContext(),
                    object : ResultCallback {
                        override fun onResult(resultCode: Int) {
                            // Only result code 1 stamps the update time, but setSettingData runs
                            // for every result code, so the flag is refreshed even when the update
                            // fails.
                            if (resultCode == 1) {
                                AiConfigStatus.setUpdateTimestamp(System.currentTimeMillis())
                            }
                            setSettingData()
                            DmpLog.info(TAG, "call AISettings.requestConfigurationUpdate $resultCode")
                        }
                    }
                )
            } else {
                setSettingData()
            }
        }
    }

    // Marks the AI ask feature as disabled (1) when the search client reports it is not available.
    @JvmStatic
    internal fun setSettingData() {
        val switchValue = if (SearchClientHolder.getSearchClient().isSupported()) 0 else 1
        setAiAskFeatureEnable(ContextUtils.getContext(), switchValue)
    }


    @Synchronized
    fun aiAskAppDataDeleted(context: Context): Boolean {
        var result = false
        // Only a stored value of exactly 1 counts as deleted. A missing key throws
        // SettingNotFoundException, which is swallowed, so the answer stays false.
        try {
            if (Settings.Global.getInt(
                    context.contentResolver,
                    AI_ASK_APP_DATA_DELETED
                ) == 1
            ) {
                result = true
            }
        } catch (e: Settings.SettingNotFoundException) {
        }
        return result
    }

    @Synchronized
    fun setAiAskAppDataDeleted(context: Context, appDataDeleted: Boolean) {
        val suc =
            Settings.Global.putInt(context.contentResolver, AI_ASK_APP_DATA_DELETED, if (appDataDeleted) 1 else 0)
        DmpLog.info(TAG, "AppSettings putInt result=$suc")
    }

    @Synchronized
    fun aiAskFeatureEnable(context: Context): Boolean {
        // This starts the background refresh without waiting for it, so the value read below is
        // whatever was stored before that refresh finishes.
        setAiAskEnableState(false)
        // A flag never written reads as 0, so the feature counts as enabled.
        val disable = Settings.System.getInt(context.contentResolver, AI_ASK_DISABLE, 0)
        return disable != 1
    }

    @Synchronized
    fun setAiAskFeatureEnable(context: Context, value: Int) {
        Settings.System.putInt(context.contentResolver, AI_ASK_DISABLE, value)
    }

    @Synchronized
    fun aiDataCollectEnable(context: Context): Boolean {
        // The result starts as true. Because brennoSupportVersion returns false, the stored flag
        // decides, and only a value that exists and is not 1 turns the result false. For example,
        // 0 or 2 give false, 1 gives true, and a missing key caught as SettingNotFoundException
        // keeps true.
        var result = true
        try {
            if (!SuperBrennoSettingData.brennoSupportVersion() && AppSettings.Global.getInt(
                    context.contentResolver,
                    AI_ASK_DATA_COLLECT_ENABLE
                ) != 1
            ) {
                result = false
            }
        } catch (e: Settings.SettingNotFoundException) {
        }
        return result
    }

    @Synchronized
    fun setAiDataCollectEnable(context: Context, enable: Boolean) {
        AppSettings.Global.putInt(
            context.contentResolver,
            AI_ASK_DATA_COLLECT_ENABLE, if (enable) 1 else 0
        )
    }

    @Synchronized
    fun askEnable(context: Context): Boolean {
        // The result defaults to false; only a stored 1 makes it true.
        var result = false
        try {
            if (AppSettings.Global.getInt(
                    context.contentResolver,
                    AI_ASK_ENABLE
                ) == 1
            ) {
                result = true
            }
        } catch (e: Settings.SettingNotFoundException) {
        }
        return result
    }

    @Synchronized
    fun setAskEnable(context: Context, enable: Boolean) {
        val newValue = if (enable) 1 else 0
        val suc = AppSettings.Global.putInt(context.contentResolver, AI_ASK_ENABLE, newValue)
        DmpLog.info(TAG, "AppSettings putInt result=$suc")
    }

    @Synchronized
    fun getUseAuthorization(defaultValue: Boolean): Boolean {
        // This uses the same AI_ASK_ENABLE key string as askEnable, but stores a boolean through
        // DmpSettings rather than an int in AppSettings.Global.
        return DmpSettings.getBoolean(AI_ASK_ENABLE, defaultValue)
    }

    @Synchronized
    fun setUseAuthorization(value: Boolean) {
        DmpSettings.setBoolean(AI_ASK_ENABLE, value)
    }

    @Synchronized
    fun getUserAgreeAgreement(defaultValue: Boolean): Boolean {
        return DmpSettings.getBoolean(AI_ASK_USER_ENABLE, defaultValue)
    }

    @Synchronized
    fun setUserAgreeAgreement(value: Boolean) {
        DmpSettings.setBoolean(AI_ASK_USER_ENABLE, value)
    }

    @Synchronized
    fun getArrowNetwork(defaultValue: Boolean): Boolean {
        return DmpSettings.getBoolean(AI_ASK_ARROW_NETWORK, defaultValue)
    }

    @Synchronized
    fun setArrowNetwork(value: Boolean) {
        DmpSettings.setBoolean(AI_ASK_ARROW_NETWORK, value)
    }

    @Synchronized
    @Throws(JSONException::class)
    fun setResourceState(resourceData: JSONArray?) {
        // A null or empty array returns before any write, so the stored per-resource flags keep
        // their previous values rather than all being turned off.
        if (resourceData == null || resourceData.length() == 0) {
            return
        }
        val config: Map<String, AIResourceConfig> = RUSManager.getInstance().getRUSConfig().aiSearchConfig.aiSearchResource
        val enableResources = ArrayList<String>()
        for (i in 0 until resourceData.length()) {
            val key = resourceData.getString(i)
            enableResources.add(key)
        }

        // One flag is written for each resource known to the RUS config: true when the name is
        // listed, false otherwise. Listed names that are not in the config are ignored, and
        // duplicates have no effect. For example, config keys a and b with input ["a","c"] store
        // ai_support_app_name_a=true and ai_support_app_name_b=false.
        for (key in config.keys) {
            val keyTemp = KEY_APP_PREFIX + key
            DmpSettings.setBoolean(keyTemp, enableResources.contains(key))
        }
    }

    @Synchronized
    fun getAiValidResource(): List<String> {
        val config: Map<String, AIResourceConfig> = RUSManager.getInstance().getRUSConfig().aiSearchConfig.aiSearchResource!!
        // A resource whose flag was never written defaults to true, so every configured resource
        // counts as valid until setResourceState marks it false.
        val validResource = config.filterKeys {
            val key = KEY_APP_PREFIX + it
            return@filterKeys DmpSettings.getBoolean(key, true)
        }.keys.toMutableList()
        DmpLog.debug(TAG, "getAiValidResource $validResource")
        return validResource
    }
}
