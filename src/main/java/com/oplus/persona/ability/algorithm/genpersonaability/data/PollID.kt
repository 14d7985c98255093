package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

/**
 * 标签轮询结果标识
 *
 * @property pollID 轮询ID
 * @property enabled 是否启用轮询
 */
@Keep
data class PollID(
    val pollID: String?,
    val enabled: Boolean
)
