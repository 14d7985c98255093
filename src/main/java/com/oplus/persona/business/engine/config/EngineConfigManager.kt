/*
 * A singleton that holds the persona engine config and reads or writes its on/off switches in
 * system settings. On first access it loads a PersonaConfig, preferring the remote config and
 * falling back to a bundled asset, and registers each engine's strategies. The app switch and the
 * per-package data-source switches live in Settings.System, and the deep-thinker switch lives in
 * AppSettings.System; all of them use 1 for on, 0 for off and -1 for unset. getEnabledDataSources
 * combines both global switches, the engine's config, a fixed engine-to-package map and each
 * package's own switch.
 */
package com.oplus.persona.business.engine.config

import android.content.ContentResolver
import android.provider.Settings
import com.oplus.persona.ability.dataadapt.apis.DataAdaptCallback
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineConfig
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dataadapt.configmanager.config.PersonaConfig
import com.oplus.persona.ability.dataadapt.configmanager.config.Resource
import com.oplus.persona.ability.dataadapt.configmanager.config.ResourceDefaults
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.ext.gson
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.rus.RusConfigManager
import com.oplus.persona.common.strategy.StrategyHub
import com.oplus.persona.common.utils.ProcessNameUtils
import com.oplus.providers.AppSettings

internal object EngineConfigManager {
    /**
     * Assigned only by loadConfig. If both sources fail it stays uninitialized, and
     * findEngineConfig and managedResourceNames then throw.
     */
    private lateinit var personaConfig: PersonaConfig
    // 注册回调
    private val listeners = mutableSetOf<DataAdaptCallback>()

    /**
     * Runs on first access to the object, so the config is loaded on whichever thread touches it
     * first.
     */
    init {
        loadConfig()
    }

    /**
     * 检查数据源开关是否开启
     * @param packageName 数据源包名
     * @return true: 开启, false: 关闭
     */
    fun isDataSourceEnabled(packageName: String): Boolean {
        // An unset key reads as -1, so only a stored 1 counts as enabled.
        val switchKey = buildSwitchKey(packageName)
        return Settings.System.getInt(
            resolver,
            switchKey, -1
        ) == SWITCH_ON
    }

    /**
     * 检查数据源开关是否有配置过
     * @param packageName 数据源包名
     * @return true: 有配置, false: 没有配置
     */
    fun isDataSourceSwitchInitialized(packageName: String): Boolean {
        val switchValue = Settings.System.getInt(resolver, buildSwitchKey(packageName), -1)
        PsnLog.instance.debug(TAG, "isDatasourceSwitchInit packageName = $packageName switchValue = $switchValue")
        // Only -1 means not configured; a stored 0 (off) still counts as configured.
        return switchValue != SWITCH_NOT_CONFIGURED
    }

    /**
     * 检查深度思考开关是否开启
     * @return true: 开启, false: 关闭
     */
    fun isDeepThinkerSwitchOn(): Boolean {
        val deepThinkerSwitch = AppSettings.System.getInt(
            resolver,
            OPLUS_DEEP_THINKER_BASIC_ASE_SWITCH_KEY, SWITCH_NOT_CONFIGURED
        )
        return deepThinkerSwitch == SWITCH_ON
    }

    /**
     * 检查应用总开关是否开启
     * @return true: 开启, false: 关闭
     */
    fun isAppSwitchOn(): Boolean {
        // An unset app switch defaults to 0 and therefore reads as off.
        val personaEngineSwitch = Settings.System.getInt(
            resolver,
            PERSONA_ENGINE_SWITCH_KEY, SWITCH_DISABLED
        )
        return personaEngineSwitch == SWITCH_ON
    }


    /**
     * 构造开关的key通过包名
     * @param packageName 数据源包名
     */
    fun buildSwitchKey(packageName: String): String {
        // Example: com.oplus.aimemory gives the key enable_persona_com.oplus.aimemory, and
        // stripSwitchPrefix turns it back into the package name.
        return "enable_persona_$packageName"
    }

    /**
     * 根据 engineId 获取对应的 EngineConfig
     * @param engineId 引擎 ID
     * @return EngineConfig? 可能为 null
     */
    fun findEngineConfig(engineId: String): EngineConfig? {
        // If several engines share an id, the first one in the list wins.
        return personaConfig.engineConfigList.firstOrNull { it.engineId == engineId }
    }

    /**
     * 检查是否开启
     */
    fun isPersonaEnabled(): Boolean {
        return isDeepThinkerSwitchOn() && isAppSwitchOn()
    }

    private const val SWITCH_ON = 1
    private const val SWITCH_OFF = 0
    private const val SWITCH_DISABLED = SWITCH_OFF
    private const val SWITCH_NOT_CONFIGURED = -1

    private const val PERSONA_ENGINE_SWITCH_KEY = "oplus.persona.key.app_switch"
    const val OPLUS_DEEP_THINKER_BASIC_ASE_SWITCH_KEY = "key_com_oplus_deepthinker"
    private const val TAG = "PersonaConfig"
    private val resolver: ContentResolver by lazy {createResolver()}
    private fun createResolver(): ContentResolver = AppContextHolder.instance.appContext.contentResolver

    private const val PERSONA_PREFIX = "enable_persona_"

    // 配置文件路径
    private const val CONFIG_ASSETS_PATH = "config/persona_config.json"

    // 引擎型ID到包名集合的映射（用于按引擎查询数据源）
    private val engineSourcePackages = mapOf(
        EngineType.USER_PORTRAIT_ENGINE.engineId to setOf("com.oplus.aimemory"),
        EngineType.CARD_DATAMINING_ENGINE.engineId to setOf("com.coloros.gallery3d")
    )


    /**
     * 通知数据源开关变更
     * @param switchName 数据源名称
     * @param newSwitch 新的开关值
     */
    fun notifySwitchChanged(switchName: String, newSwitch: Boolean) {
        // Callbacks fire only in the com.oplus.dmp:main process. In any other process the change
        // is logged and dropped, although setDataSourceSwitch still writes the setting.
        if (ProcessNameUtils.currentProcessName(AppContextHolder.instance.appContext) != "com.oplus.dmp:main") {
            // 仅在主进程中处理
            PsnLog.instance.error(TAG, "current process is not main process")
            return
        }
        val source: String = stripSwitchPrefix(switchName)
        PsnLog.instance.info(TAG, "onDatasourceSwitchChanged:$source" + "  = " + newSwitch)
        listeners.forEach { it.onCompleted(source, newSwitch) }
    }

    fun addCallback(callback: DataAdaptCallback) {
        listeners.add(callback)
    }

    fun openUninitializedSources() {
        PsnLog.instance.info(TAG, "openNotInitSourceSwitch")
        // Only packages that are unset (-1) get turned on; packages explicitly set to 0 keep their
        // value.
        for (packageName in allSourcePackages) {
            if (isDataSourceSwitchInitialized(packageName).not()) {
                // 未配置的情况下开启
                setDataSourceSwitch(packageName, true)
            }
        }
    }


    fun resetAllSwitches() {
        PsnLog.instance.info(TAG, "resetAllSwitch")
        // Turning the app switch off is enough for isPersonaEnabled and getEnabledDataSources to
        // report off. The read-backs below are only for logging.
        Settings.System.putInt(
            resolver,
            PERSONA_ENGINE_SWITCH_KEY, SWITCH_OFF
        )
        PsnLog.instance.info(
            TAG, "cleanApp personaEngineSwitch:" + Settings.System.getInt(
                resolver,
                PERSONA_ENGINE_SWITCH_KEY, SWITCH_NOT_CONFIGURED
            )
        )
        for (pkg in allSourcePackages) {
            val switchKey = buildSwitchKey(pkg)
            // Data-source switches go back to -1 rather than 0, so a later
            // openUninitializedSources turns them on again. The deep-thinker switch is not
            // touched.
            Settings.System.putInt(resolver, switchKey, SWITCH_NOT_CONFIGURED)
            PsnLog.instance.info(
                TAG, "cleanApp dataSourceSwitch:" +
                        Settings.System.getInt(resolver, switchKey, SWITCH_NOT_CONFIGURED)
            )
        }
    }

    /**
     * 移除字符串中的开关前缀
     * @param source: String - 要处理的源字符串，例如 "enable_persona_abc"
     * @return String - 移除所有前缀字符串后的结果（例如 "abc"）
     */
    private fun stripSwitchPrefix(source: String): String {
        // 不包含前缀时返回原字符串
        return source.replace(PERSONA_PREFIX, "")
    }

    fun setDataSourceSwitch(packageName: String, newSwitch: Boolean): Boolean {
        val switchValue = if (newSwitch) SWITCH_ON else SWITCH_OFF
        val switchKey = buildSwitchKey(packageName)
        // Listeners are notified before the setting is written. The returned Boolean is putInt's
        // result.
        notifySwitchChanged(switchKey, newSwitch)
        return Settings.System.putInt(resolver, switchKey, switchValue)
    }

    /**
     * 设置深度思考总开关
     */
    fun setDeepThinkerSwitch(newSwitch: Boolean) {
        val switchValue= if (newSwitch) SWITCH_ON else SWITCH_OFF
        AppSettings.System.putInt(
            resolver,
            OPLUS_DEEP_THINKER_BASIC_ASE_SWITCH_KEY, switchValue
        )
    }

    /**
     * 设置应用总开关
     */
    fun setAppSwitch(newSwitch: Boolean) {
        val switchValue = if (newSwitch) SWITCH_ON else SWITCH_OFF
        Settings.System.putInt(resolver, PERSONA_ENGINE_SWITCH_KEY, switchValue)
    }

    /**
     * 获取应用总开关状态值
     * @return 开关值 (SWITCH_ON, SWITCH_OFF, or SWITCH_NOT_CONFIGURED)
     */
    fun getAppSwitchValue(): Int {
        // Unlike isAppSwitchOn, an unset value comes back as -1, so callers can tell unset from
        // off.
        return Settings.System.getInt(resolver, PERSONA_ENGINE_SWITCH_KEY, SWITCH_NOT_CONFIGURED)
    }

    /**
     * 获取指定引擎的可用数据源
     * @param engineId 引擎 ID
     * @return 数据源名称列表（无数据则为空列表）
     */
    fun getEnabledDataSources(engineId: String): List<String> {
        val result = mutableListOf<String>()
        // Both global switches must be on; otherwise an empty list is returned before the config
        // is even read.
        if (!isDeepThinkerSwitchOn() || !isAppSwitchOn()) {
            PsnLog.instance.warn(TAG, "persona engine switch closed")
            return result
        }
        val engineConfig = findEngineConfig(engineId) ?: return emptyList()

        val engineDataSources = engineConfig.dataSource ?: return emptyList()
        // The fixed engine-to-package map overrides the JSON config: an engine missing from it
        // gets an empty set, so none of its sources pass.
        val engineSourcePkgs = engineSourcePackages[engineId] ?: emptySet()

        for (resource in engineDataSources) {
            // Example: a resource whose default package is com.coloros.gallery3d is kept for the
            // card-datamining engine only when that package's switch is 1. Names with no default
            // package are skipped.
            val packageName: String? = ResourceDefaults.packageNames[resource.name]
            if (packageName != null && engineSourcePkgs.contains(packageName) && isDataSourceEnabled(packageName)) {
                result.add(resource.name)
            }
        }

        return result
    }


    private fun loadConfig() {
        if (::personaConfig.isInitialized) {
            PsnLog.instance.debug(TAG, "personaConfig already initialized")
            return
        }
        var config: PersonaConfig? = null
        runCatching {
            // remote config
            val remoteConfig =
                RusConfigManager.getConfig("app_dmp_persona_config")
            // A remote config that fails to parse gives null, so loading falls through to the
            // bundled asset.
            config = remoteConfig?.let { parsePersonaConfig(it) }

            if (config == null) {
                // local config
                config = AppContextHolder.instance.appContext.assets.open(CONFIG_ASSETS_PATH)
                    .use { parsePersonaConfig(it.bufferedReader(Charsets.UTF_8).readText()) }
                PsnLog.instance.debug(TAG, "read default config")
            }
        }
            .onFailure { error: Throwable ->
                PsnLog.instance.errorWithThrowable(TAG, "read config error,", error)
            }
        val loadedConfig = config
        if (loadedConfig != null) {
            personaConfig = loadedConfig
            // 注册策略
            for (e in personaConfig.engineConfigList) {
                // Strategies are registered under each engine's id, once per successful load.
                StrategyHub.registerComposeStrategies(e.strategies, e.engineId)
            }
            PsnLog.instance.debug(
                TAG,
                "personConfigInfo.engineConfigList = ${personaConfig}.engineConfigList"
            )
            return
        }
        // Reaching this line leaves personaConfig uninitialized.
        PsnLog.instance.error(TAG, "read config error")
    }

    /**
     * 解析配置
     * @param jsonString 配置JSON字符串
     */
    private fun parsePersonaConfig(jsonString: String): PersonaConfig? {
        return try {
            gson.fromJson(jsonString, PersonaConfig::class.java)
        } catch (e: Exception) {
            // Parse errors become null, which sends loadConfig on to the next source.
            PsnLog.instance.errorWithThrowable(
                "GsonExt",
                "type:" + PersonaConfig::class.java.name + " toJsonElement error,",
                e
            )
            null
        }
    }

    /**
     * Deduplicated across engines, so a package listed under two engines appears once.
     */
    val allSourcePackages: List<String> get() =
        engineSourcePackages.values.flatten().toSet().toList()

    /**
     * 获取所有数据源列表
     * @return 数据源名称列表
     */
    val managedResourceNames: List<String>
        get() {
            // Unlike getEnabledDataSources, this uses each resource's own packageName and ignores
            // switch state. Names are deduplicated, keeping the order in which they are first
            // seen.
            val allSourcePkgs = engineSourcePackages.values.flatten().toSet()
            val allResources = mutableListOf<Resource>()

            for (engine in personaConfig.engineConfigList) {
                allResources.addAll(engine.dataSource)
            }
            val filtered = allResources.filter { allSourcePkgs.contains(it.packageName) }
            return filtered.map { it.name }.distinct()
        }
}
