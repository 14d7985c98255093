package com.oplus.persona.ability.dataadapt.configmanager.config

/**
 * The persona engines; engineId keys their config, DI entries, MMKV stores and IPC requests.
 */
enum class EngineType(val engineId: String) {
    AI_IMPRESS_ENGINE("ai_impress_engine"),
    USER_PORTRAIT_ENGINE("user_portrait_engine"),
    CARD_DATAMINING_ENGINE("card_datamining_engine")
}
