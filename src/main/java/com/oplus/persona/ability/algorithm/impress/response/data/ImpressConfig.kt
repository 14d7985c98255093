/*
 * Carries one integer value, taskTimeConsuming; @Keep stops code shrinking from removing or
 * renaming it.
 */
package com.oplus.persona.ability.algorithm.impress.response.data

import androidx.annotation.Keep

@Keep
data class ImpressConfig(
    val taskTimeConsuming: Int
) {
    override fun toString(): String {
        return "ImpressConfig(taskTimeConsuming=$taskTimeConsuming)"
    }
}
