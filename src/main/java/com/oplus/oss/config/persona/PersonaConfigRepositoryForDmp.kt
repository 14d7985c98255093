/*
 * Reads persona on/off switches from the system settings: a global engine switch, an older
 * DeepThinker switch, and one data source switch per app package. When the object loads, the init
 * block turns the fixed resource config around into resourcePkgMap, so a resource code such as
 * "gallery" resolves to the gallery package. isResourceOpen checks the global switch first, then
 * looks up the package and reads its own switch. Every call reads the settings again through the
 * ContextUtils context and caches nothing, so that context must already be available.
 */
package com.oplus.oss.config.persona

import android.provider.Settings
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.providers.AppSettings

/**
 * PersonaConfigRepositoryForDmp is a singleton object that reads
 * persona-related switches from the system settings.
 */
public object PersonaConfigRepositoryForDmp {

    /**
     * Global switch key. isPersonaOpen and isSwitchOpen read it with different defaults, so an
     * unset value counts differently in each.
     */
    private const val KEY_PERSONA_ENGINE_SWITCH = "oplus.persona.key.app_switch"

    /**
     * Joined to a package name; for the gallery this gives "enable_persona_com.coloros.gallery3d".
     */
    private const val KEY_PERSONA_DATASOURCE_SWITCH_PREFIX = "enable_persona_"

    // 未设置时的默认值
    private const val DEFAULT_STATUS_NULL_PERSONA_ENGINE_SWITCH = -100

    private const val KEY_DEEP_THINKER_SWITCH = "key_com_oplus_deepthinker"

    private const val GALLERY_PKG = "com.coloros.gallery3d"

    /**
     * Filled once in init and only read after that; if one code were listed under two packages,
     * the later package would win.
     */
    private val resourcePkgMap = mutableMapOf<String, String>()

    /**
     * One Config(GALLERY_PKG, ["gallery"]) produces the map {"gallery" -> GALLERY_PKG}.
     */
    init {
        // 构建反向映射：resourceCode -> pkgName
        PersonaResourceConfig(
            listOf(
                Config(
                    GALLERY_PKG, listOf("gallery")
                )
            )
        ).configs.forEach { config ->
            config.resources.forEach { code ->
                resourcePkgMap[code] = config.pkgName
            }
        }
    }

    /**
     * 全局开关开启才算打开；全局开关未设置时按 DeepThinker 开关判断
     */
    @JvmStatic
    public fun isPersonaOpen(): Boolean {
        // The -100 default can't be mistaken for 0 or 1, so an unset key is told apart from a key
        // set to off.
        val switch = Settings.System.getInt(
            ContextUtils.getContext().contentResolver, KEY_PERSONA_ENGINE_SWITCH,
            DEFAULT_STATUS_NULL_PERSONA_ENGINE_SWITCH
        )
        // With the global switch unset and DeepThinker at 1 the result is true; with the global
        // switch at 0 it is false whatever DeepThinker says; any value other than 1 counts as
        // closed.
        if (switch == DEFAULT_STATUS_NULL_PERSONA_ENGINE_SWITCH) {
            // 没设置过，走老逻辑
            return AppSettings.System.getInt(
                ContextUtils.getContext().contentResolver,
                KEY_DEEP_THINKER_SWITCH,
                0
            ) == 1
        } else {
            // 如果设置过，则按现在逻辑
            return switch == 1
        }
    }

    /**
     * 全局开关是否开启（未设置视为关闭）
     */
    @JvmStatic
    public fun isSwitchOpen(): Boolean {
        // The default here is 0, so an unset switch counts as closed, unlike in isPersonaOpen.
        return Settings.System.getInt(
            ContextUtils.getContext().contentResolver,
            KEY_PERSONA_ENGINE_SWITCH,
            0
        ) == 1
    }

    /**
     * DeepThinker 开关是否开启
     */
    @JvmStatic
    public fun isDeepThinkerOpen(): Boolean {
        // Reads through AppSettings, not Settings; an unset value counts as off.
        return AppSettings.System.getInt(
            ContextUtils.getContext().contentResolver,
            KEY_DEEP_THINKER_SWITCH,
            0
        ) == 1
    }

    /**
     * 检查指定资源是否开启
     *
     * 判断逻辑：
     * 1. 全局开关（KEY_PERSONA_ENGINE_SWITCH）必须为开启状态
     * 2. 根据 resourceCode 找到对应的应用包名（pkg）
     * 3. 检查该应用对应的数据源开关（KEY_PERSONA_DATASOURCE_SWITCH_PREFIX + pkg）
     *
     * @param resourceCode 资源代码，如 "gallery"
     * @return 如果全局开关开启且对应应用的数据源开关也开启，返回 true；否则返回 false
     */
    @JvmStatic
    public fun isResourceOpen(resourceCode: String): Boolean {
        // 1. 检查全局开关
        if (!isSwitchOpen()) {
            // Returns early, so the per-app switch is never read while the global switch is off.
            return false
        }

        // 2. 找到对应的应用包名
        val pkg = resourcePkgMap[resourceCode] ?: return false

        // 3. 检查该应用的数据源开关（格式：enable_persona_$pkg）
        val sourceSwitchKey = "$KEY_PERSONA_DATASOURCE_SWITCH_PREFIX$pkg"
        // An unknown code has already returned false; only the exact value 1 counts as open.
        return Settings.System.getInt(
            ContextUtils.getContext().contentResolver,
            sourceSwitchKey,
            0
        ) == 1
    }
}
