package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

/**
 * 拉取用户画像的返回结构体
 *
 * @property code 状态码
 * @property message 返回信息
 * @property requestID 本次请求的ID
 * @property data 拉取的用户画像
 */
@Keep
data class PollPersonaResult(
    val code: Int,
    val message: String,
    val requestID: String,
    val data: UserPersona?
)
