/*
 * Reports settings-page analytics: the on/off state of three settings items, plus click and
 * exposure events for the user guide card. traceAlbumSwitch and traceAppConfigsInfo fill in any
 * state not passed by reading system settings on a background coroutine, then hand it to
 * traceAppConfigs, which turns each state into a "1"/"0" entry and sends them as one JSON list
 * through trackCommon. The configTraced flag lets at most one onlyOnce report through per tracker
 * instance. Guide events go through traceUserGuideEvent, which fixes the leading sendEvent
 * arguments. getInstance always returns the same lazily built tracker.
 */
package com.oplus.persona.ui.setting.trace

import android.content.Context
import android.provider.Settings
import com.oplus.persona.ability.dataadapt.trace.BaseDataTracker
import com.oplus.persona.ability.dataadapt.trace.EventParams
import com.oplus.persona.ability.dataadapt.trace.PageTrackResource
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.common.cpu.AppCoroutineScope
import com.oplus.persona.common.cpu.CpuDispatchers
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.log.PsnLog
import com.oplus.providers.AppSettings
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 设置页埋点类
 */
class SettingDataTracker : BaseDataTracker() {

    /**
     * onlyOnce 模式下保证开关状态只上报一次
     */
    private val configTraced = AtomicBoolean(false)

    /**
     * 检测指定[key]配置项是否开启
     */
    private fun isSettingEnabled(context: Context, key: String): Boolean {
        // Only a stored value of exactly 1 counts as on; a missing key reads as 0, so it counts as
        // off.
        return Settings.System.getInt(context.contentResolver, key, 0) == 1
    }

    /**
     * 检测DeepThinker系统开关项是否开启
     */
    private fun isDeepThinkerEnabled(context: Context): Boolean {
        val DT_DEFAULT_VALUE = -1
        val DT_ENABLE_STATUS = 1
        // A missing key reads as -1, which is not 1, so an absent DeepThinker switch counts as
        // off.
        val dtState = AppSettings.System.getInt(context.contentResolver, "key_com_oplus_deepthinker", DT_DEFAULT_VALUE)
        return dtState == DT_ENABLE_STATUS
    }

    /**
     * 检测应用开关项是否开启
     *
     * 如果应用开关项不存在，读DT开关项；存在，读应用开关项
     */
    private fun isAppSwitchEnabled(context: Context): Boolean {
        val state = Settings.System.getInt(context.contentResolver, "oplus.persona.key.app_switch", -1)
        // -1 means the app switch key is absent, so the DeepThinker switch decides instead; a
        // stored 0 returns false without consulting DeepThinker.
        if (state == -1) {
            return isDeepThinkerEnabled(context)
        }
        return state == 1
    }

    /**********************************************************************************************
     * 设置页开关状态上报
     **********************************************************************************************/

    fun traceAppConfigs(
        personaEngineOpen: Boolean,
        albumOpen: Boolean,
        aiMemoryOpen: Boolean
    ) {
        PsnLog.instance.debugLazy(TAG) {
            "traceAppConfigs personaEngineOpen: $personaEngineOpen, albumOpen: $albumOpen, aimemoryOpen: $aiMemoryOpen"
        }
        // The three settings are always sent together as a single JSON string under "configs", for
        // example personaEngine "1", dataSource_album "0", dataSource_aimemory "0".
        trackCommon(
            "app_configs",
            mapOf(
                "configs" to listOf(
                    PageTrackResource(
                        settingName = "personaEngine",
                        settingStatus = if (personaEngineOpen) "1" else "0"
                    ),
                    PageTrackResource(
                        settingName = "dataSource_album",
                        settingStatus = if (albumOpen) "1" else "0"
                    ),
                    PageTrackResource(
                        settingName = "dataSource_aimemory",
                        settingStatus = if (aiMemoryOpen) "1" else "0"
                    )
                ).toJson()
            ).toMutableMap()
        )
    }

    fun traceAlbumSwitch(
        context: Context,
        switchKey: String,
        enable: Boolean
    ) {
        PsnLog.instance.debug(TAG, "traceAppConfigsAlbumInfoProxy switchKey: $switchKey, enabled: $enable")
        // Only keys containing the gallery package trigger a report; other keys are just logged.
        // The engine and aimemory states are left null, so they are filled in as defaults.
        if (switchKey.contains("com.coloros.gallery3d")) {
            traceAppConfigsInfo(context, albumOpen = enable)
        }
    }

    fun traceAppConfigsInfo(
        context: Context,
        personaEngineOpen: Boolean? = null,
        albumOpen: Boolean? = null,
        aimemoryOpen: Boolean? = null,
        onlyOnce: Boolean = false
    ) {
        // compareAndSet flips false to true once, so the first onlyOnce caller proceeds and later
        // onlyOnce callers return. Calls with onlyOnce false neither check nor set the flag, so
        // they always report, and a later onlyOnce call can still pass once.
        if (onlyOnce && !configTraced.compareAndSet(false, true)) {
            PsnLog.instance.debug(TAG, "traceAppConfigsInfo only Once, return")
            return
        }

        // The settings reads and the send run on the coroutine, so this method returns before
        // anything is reported.
        AppCoroutineScope.launch(CpuDispatchers.getSmallCoreDispatcher(Dispatchers)) {
            try {
                // Null means "use the current state": the engine state comes from the app switch
                // (falling back to DeepThinker), the album state from the gallery switch key, and
                // aimemory becomes false without any read.
                traceAppConfigs(
                    personaEngineOpen ?: isAppSwitchEnabled(context),
                    albumOpen ?: isSettingEnabled(context, EngineConfigManager.buildSwitchKey("com.coloros.gallery3d")),
                    aimemoryOpen ?: false
                )
            } catch (e: Throwable) {
                // Any failure while reading settings or sending is logged and swallowed here, so
                // it does not escape the coroutine.
                PsnLog.instance.errorWithThrowable(TAG, "traceAppConfigsInfoOnce, error", e)
            }
        }
    }

    /**********************************************************************************************
     * 用户引导弹窗上报
     **********************************************************************************************/

    /**
     * 上报引导弹窗点击事件埋点
     */
    fun traceUserGuideClick(isAgree: Boolean) {
        PsnLog.instance.debugLazy(TAG) {
            "traceUserGuideClick isAgree: $isAgree"
        }
        // click_resource holds a one-element JSON list naming the button that was tapped.
        traceUserGuideEvent(eventName = "click") {
            putParam("click_resource", listOf(
                 createResource(if (isAgree) BaseDataTracker.Companion.ResourceName.AGREE else BaseDataTracker.Companion.ResourceName.DISAGREE)
            ).toJson())
        }
    }

    /**
     * 上报引导弹窗曝光事件埋点
     */
    fun traceUserGuideExposure(show: Boolean) {
        PsnLog.instance.debugLazy(TAG) {
            "traceUserGuideExposure show: $show"
        }

        // The exposure event always lists both buttons; show only chooses between card_in and
        // card_out.
        val resourceList = listOf(
            createResource(BaseDataTracker.Companion.ResourceName.AGREE),
            createResource(BaseDataTracker.Companion.ResourceName.DISAGREE)
        ).toJson()

        traceUserGuideEvent(
            eventName = "exposure"
        ) {
            putParam(
                "exposure_type",
                (if (show) "card_in" else "card_out")
            )
            putParam("resource_list", resourceList)
        }
    }

    /**
     * 埋点上报公共参数
     */
    private fun traceUserGuideEvent(eventName: String, block: (EventParams).() -> Unit) {
        // The category, page and card arguments are the same for every guide event; block adds the
        // parameters for that event.
        sendEvent(
            "userGuide",
            "userGuidePage",
            "userAgreementCard",
            eventName,
            block
        )
    }

    companion object {
        private const val TAG = "ai.engine.business.SettingDataTracker"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls to getInstance still
         * build only one tracker.
         */
        private val lazyInstance: Lazy<SettingDataTracker> = lazy {
            SettingDataTracker()
        }

        fun getInstance(): SettingDataTracker {
            return lazyInstance.value
        }
    }
}
