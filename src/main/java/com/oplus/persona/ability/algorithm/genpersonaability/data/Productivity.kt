/*
 * Holds skill-learning text, which defaults to an empty string.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import com.google.gson.annotations.SerializedName

data class Productivity(
    @SerializedName("技能学习") val skillLearning: String = ""
)
