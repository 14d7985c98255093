package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

/**
 * 拉取用户画像请求结构
 *
 * @property requestID 本次请求的ID
 * @property pollId 轮询ID
 */
@Keep
data class PollPersonaRequest(
    val requestID: String,
    val pollId: String
)
