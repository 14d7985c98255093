/*
 * Starts the main process in stages gated by two switches read from EngineConfigManager.
 * initialize launches one coroutine that first stores the application context and initializes MMKV
 * on the main dispatcher, then checks dtSwitch and peSwitch on the default dispatcher. If both are
 * on, realInitialize runs at once. Otherwise a lazily created PersonaSwitchObserver is registered,
 * and onSwitchChanged rechecks on each change and unregisters once both are on. realInitialize is
 * guarded by an AtomicBoolean so runtime, DMP, feature and event-processor setup starts once per
 * process, and feature setup also reports switch values at most once per day as judged by
 * DateUtils.isToday.
 */
package com.oplus.persona.business.ipc.service

import android.content.Context

import com.oplus.coreapp.appfeature.AppFeatureProviderUtils
import com.oplus.persona.ability.dataadapt.dmp.DmpDataWrapper
import com.oplus.persona.ability.dispatcher.multiprocess.event.processor.EventProcessor
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessRestricted
import com.oplus.persona.business.SwitchStateManager
import com.oplus.persona.business.clean.ipcclient.CleanAccountModule
import com.oplus.persona.business.clean.repository.LoggedIdManager
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.config.PersonaSwitchObserver
import com.oplus.persona.business.engine.core.common.DependencyModule
import com.oplus.persona.business.engine.digcardinfo.di.ipc.CardMiningIpcDiModule
import com.oplus.persona.business.engine.impress.ipcclient.ImpressProcessorRegistry
import com.oplus.persona.business.engine.portrait.ipcclient.PortraitEventRegistry
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.cpu.AppCoroutineScope
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.mmkv.CommonMmkv
import com.oplus.persona.common.os.OplusVersionChecker
import com.oplus.persona.common.rus.RusConfigManager
import com.oplus.persona.common.utils.AccountHelper
import com.oplus.persona.common.utils.DateUtils
import com.oplus.persona.common.utils.DeviceInfoUtils
import com.tencent.mmkv.MMKV

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件描述 ：主进程启动初始化器，负责主进程各模块的初始化流程。
 */
@ProcessRestricted(processName = "com.oplus.dmp:main")
object MainProcessInitializer {

    @JvmStatic
    fun initialize(context: Context) {
        PsnLog.debug("ai.engine.business.MainProcessInitializer", "initialize ")
        // Both steps share one coroutine, so initSwitchState starts only after initBase has set
        // the context that realInitialize and the feature checks later read from AppContextHolder.
        AppCoroutineScope.launch(Dispatchers.Main) {
            initBase(context)
            // The switch reads move off the main dispatcher; the coroutine returns to Main
            // afterwards, but nothing else runs there.
            withContext(Dispatchers.Default) {
                initSwitchState(context)
            }
        }
    }

    private fun initBase(context: Context) {
        PsnLog.debug("ai.engine.business.MainProcessInitializer", "initBase")
        // The application context is stored rather than the passed one, so the holder does not
        // keep a shorter-lived component such as a service or activity alive.
        val applicationContext = context.applicationContext
        AppContextHolder.setAppContext(applicationContext)
        // MMKV is set up here, ahead of realInitialize and the daily switch tracking that reads
        // CommonMmkv.
        MMKV.initialize(context)
    }

    private fun initRuntimeServices(context: Context) {
        RusConfigManager.registerUpdateReceiver()

        AccountHelper.instance.init(context)

        LoggedIdManager.init()
    }

    private fun initDmp(context: Context) {
        DmpDataWrapper.init(context)
    }

    private fun initSwitchState(context: Context) {
        val dtSwitchOn = EngineConfigManager.isDeepThinkerSwitchOn()
        val peSwitchOn = EngineConfigManager.isAppSwitchOn()
        PsnLog.debug(
            "ai.engine.business.MainProcessInitializer",
            "initializePersonaEngineSwitchState  dtSwitch:$dtSwitchOn, peSwitch:$peSwitchOn"
        )
        // Both switches must be on. For example, dtSwitch true and peSwitch false takes the
        // observer path and defers all service setup.
        if (dtSwitchOn && peSwitchOn) {
            realInitialize()
        } else {
            // Reading engineConfig creates the observer on first use, and the callback rechecks
            // both switches on every change.
            engineConfig.registerObserver(context) {
                onSwitchChanged()
            }
        }
    }

    //region 主线程初始化
    private val initStarted = AtomicBoolean(false)
    private fun realInitialize() {
        // compareAndSet lets only the first caller launch the setup, whether that caller is
        // initSwitchState or a later onSwitchChanged; later calls only log.
        if (initStarted.compareAndSet(false, true)) {
            AppCoroutineScope.launch(Dispatchers.Main) {
                PsnLog.debug("ai.engine.business.MainProcessInitializer", "runOnMainThread start")
                initMainThreadServices(AppContextHolder.appContext)
                PsnLog.debug("ai.engine.business.MainProcessInitializer", "runOnMainThread end")
            }
            // This launch names no dispatcher, so it uses AppCoroutineScope's own context and can
            // run alongside the main-thread block.
            AppCoroutineScope.launch {
                initEmptyServices(AppContextHolder.appContext)
            }
        }
        // This line logs on every call, so after the first start it always prints true.
        PsnLog.debug("ai.engine.business.MainProcessInitializer", "realInitialize ${initStarted.get()}")
    }

    // 空方法，占位
    private fun initEmptyServices(context: Context) {

    }

    private fun initMainThreadServices(context: Context) {
        // Runtime services and DMP start before features and event processors are registered, and
        // SwitchStateManager observers are registered last.
        initRuntimeServices(AppContextHolder.appContext)
        initDmp(AppContextHolder.appContext)
        initFeatures()
        dispatchProcessorEvents()
        SwitchStateManager.registerObservers()
    }

    /**
     * Keys of Injector.lazyInstances are pairs whose first element is a type. Only entries keyed
     * by EventProcessor are taken, and reading value.value forces each lazy instance to be created
     * at this point.
     */
    private fun dispatchProcessorEvents() {
        // Registers every injected IEventProcessor with the event dispatcher
        Injector.lazyInstances
            .filter { it.key.first == EventProcessor::class }
            .map { it.value.value as EventProcessor }
            .forEach {
                OriginalEventDispatcher.register(it)
            }
    }

    //region 主线程初始化依赖方法
    private fun initFeatures() {
        // A version of 36, for example, logs a warning and returns, so no tracking and no
        // dependency, card, portrait or clean-account registration happens.
        if (OplusVersionChecker.getSafeValbeRenVersion() < 37) {
            PsnLog.warn(
                "ai.engine.business.MainProcessInitializer",
                "Current ColorOS version [${OplusVersionChecker.getSafeValbeRenVersion()}] is too low, not supported"
            )
            return
        }
        trackSwitchValueOncePerDay()
        DependencyModule.registerDependencies()

        if (isCardDataminingSupported()) {
            CardMiningIpcDiModule.register()
        } else {
            PsnLog.warn("ai.engine.business.MainProcessInitializer", "Card datamining feature not supported")
        }

        if (isPortraitSupported()) {
            ImpressProcessorRegistry.registerProcessor()
            PortraitEventRegistry.registerEventProcessor()
        } else {
            PsnLog.warn("ai.engine.business.MainProcessInitializer", "Portrait feature not supported")
        }

        // This runs whatever the card and portrait checks returned, as long as the version check
        // passed.
        CleanAccountModule.registerProcessor()
    }

    private fun isCardDataminingSupported(): Boolean {
        // The feature flag is read through the stored app context's content resolver, so initBase
        // must already have run.
        val supported = AppFeatureProviderUtils.i(
            AppContextHolder.appContext.contentResolver,
            "com.oplus.persona.card_datamining_support"
        )
        PsnLog.debug("ai.engine.business.MainProcessInitializer", "isCardDataminingSupport: $supported")
        return supported
    }

    private fun isPortraitSupported(): Boolean {
        // Portrait support depends on DeviceInfoUtils.isGpSupported alone.
        val isFullOS = DeviceInfoUtils.isGpSupported()
        PsnLog.debug("ai.engine.business.MainProcessInitializer", "isPortraitSupport, isFullOS: $isFullOS")
        return isFullOS
    }
    //endregion

    private val engineConfigLazy: Lazy<PersonaSwitchObserver> = lazy { createEngineConfig() }
    /**
     * Every read returns the same instance from engineConfigLazy, so registerObserver and
     * unregisterObserver act on one observer.
     */
    private val engineConfig: PersonaSwitchObserver
        get() = engineConfigLazy.value

    private fun createEngineConfig(): PersonaSwitchObserver = PersonaSwitchObserver()

    private fun onSwitchChanged() {
        val dtSwitchOn = EngineConfigManager.isDeepThinkerSwitchOn()
        val peSwitchOn = EngineConfigManager.isAppSwitchOn()
        PsnLog.debug(
            "ai.engine.business.MainProcessInitializer",
            "personaEngineSwitch onChange dtSwitch:$dtSwitchOn, peSwitch:$peSwitchOn"
        )
        // The observer is unregistered only after realInitialize. If either switch is still off,
        // it stays registered and waits for the next change.
        if (dtSwitchOn && peSwitchOn) {
            realInitialize()
            engineConfig.unregisterObserver(AppContextHolder.appContext)
        }
    }

    private fun trackSwitchValueOncePerDay() {
        // The value defaults to 0 when nothing has been stored yet, and that first-run case goes
        // on to track.
        val lastTime = CommonMmkv.mmkv.getLong("last_track_switch_time", 0L)
        val isToday = DateUtils.isToday(lastTime)
        // For example, a timestamp stored yesterday fails isToday and tracks again, while one
        // stored earlier today skips tracking.
        if (!isToday) {
            runCatching {
                val dtSwitchOn = EngineConfigManager.isDeepThinkerSwitchOn()
                val peSwitchOn = EngineConfigManager.isAppSwitchOn()
                // This builds one entry per source package, mapping the package name to whether
                // that data source is enabled.
                val sourceSwitchMap = EngineConfigManager.allSourcePackages.associateWith {
                    EngineConfigManager.isDataSourceEnabled(it)
                }
                PsnLog.debug(
                    "ai.engine.business.MainProcessInitializer",
                    "trackSwitchValue dt:$dtSwitchOn, persona:$peSwitchOn, source:${sourceSwitchMap.toJson()}"
                )
                SwitchValueTracker.trackSwitchValue(
                    dtSwitchOn,
                    peSwitchOn,
                    sourceSwitchMap
                )
                // The timestamp is written only after tracking succeeds. If any step throws, the
                // old time stays, and the next initialization tries again.
                CommonMmkv.mmkv.putLong("last_track_switch_time", System.currentTimeMillis())
            }.onFailure {
                PsnLog.error(
                    "ai.engine.business.MainProcessInitializer",
                    "tryTrackSwitchValue failed",
                    it
                )
            }
        } else {
            PsnLog.debug("ai.engine.business.MainProcessInitializer", "trackSwitchValue lastTime:$lastTime, is today")
        }
    }
}
