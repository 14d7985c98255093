package com.oplus.persona.business.engine.portrait.data.constant

import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType

/**
 * 用户画像引擎名称
 */
val engineName = EngineType.USER_PORTRAIT_ENGINE.engineId
