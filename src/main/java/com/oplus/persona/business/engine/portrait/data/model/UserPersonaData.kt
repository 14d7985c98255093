package com.oplus.persona.business.engine.portrait.data.model

import com.oplus.persona.ability.algorithm.genpersonaability.data.UserPersona

/**
 * 用户画像数据
 * @param id 用户id
 * @param lastUpdated 用户画像时间戳
 * @param personaType 用户画像类型
 */
data class UserPersonaData(
        val id: Long,
        val personaType: String,
        val deviceId: String,
        val lastUpdated: Long,
        val personaInfo: UserPersona? = null
) {
    /**
     * This is a compile-time constant, so it is inlined where it is used. Changing it changes
     * every caller's key.
     */
    companion object {
        const val KEY_USER_PERSONA = "user_persona"
    }
}
