/*
 * Wraps an optional engine config for the card data-mining engine, adding two extra parameter key
 * names and a default built from the base engine default.
 */
package com.oplus.persona.business.engine.digcardinfo.data.model

import androidx.annotation.Keep
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineConfig
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType

/**
 * @description: 卡片识别引擎配置类，比引擎配置多出2个扩展参数项
 *
 */
@Keep
data class CardDataminingConfig(
    val engineConfig: EngineConfig?,
) {

    /**
     * Falls back to the card data-mining engine id when the config, or its id, is null.
     */
    fun getEngineID() = engineConfig?.engineId ?: EngineType.CARD_DATAMINING_ENGINE.engineId

    companion object {
        const val EXTRA_SUPPORTED_CARD_TYPE = "extra_supported_card_type"
        const val EXTRA_PROCESS_LIMIT = "extra_process_limit"
        val DEFAULT_CONFIG = CardDataminingConfig(EngineConfig.getDefaultConfig())
    }
}
