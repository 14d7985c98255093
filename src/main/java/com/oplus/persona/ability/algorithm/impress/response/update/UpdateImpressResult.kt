package com.oplus.persona.ability.algorithm.impress.response.update

import androidx.annotation.Keep

/**
 *  更新印象结果
 *
 * @property pollID 任务id
 */
@Keep
data class UpdateImpressResult(
        val pollID: String
)
