/*
 * Wraps the preference map under a single annotated JSON key.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import com.google.gson.annotations.SerializedName

data class Preference(
    @SerializedName("偏好与兴趣") val preferenceMap: PreferenceMap = PreferenceMap()
)
