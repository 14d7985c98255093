/*
 * Holds the diet preference, read from one annotated JSON key.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import com.google.gson.annotations.SerializedName

data class LifePreferences(
    @SerializedName("饮食") val diet: String = "未知"
)
