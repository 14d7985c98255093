/*
 * Holds one user persona with its type, device and update time, plus a placeholder factory.
 */
package com.oplus.persona.business.engine.userportrait.data.model

import com.oplus.persona.ability.algorithm.genpersonaability.data.UserPersona

/**
 * 用户画像数据
 */
data class UserPersonaData(
    val id: Long,
    val personaType: String,
    val deviceId: String,
    val lastUpdated: Long,
    val personaInfo: UserPersona? = null) {
    companion object {

        /**用户画像结果存放的key值*/
        const val KEY_USER_PERSONA = "user_persona"

        /**
         * 创建默认的空数据
         */
        fun createDefault(): UserPersonaData {
            // Zero id and time, empty strings and null persona info.
            return UserPersonaData(0, "", "", 0)
        }
    }
}
