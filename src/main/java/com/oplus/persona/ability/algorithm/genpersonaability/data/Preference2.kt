package com.oplus.persona.ability.algorithm.genpersonaability.data

import com.google.gson.annotations.SerializedName

data class Preference2(
    @SerializedName("偏好与兴趣") val preferenceMap: PreferenceMap = PreferenceMap()
) {
    /**
     * Logs print the class as "Preference", not "Preference2".
     */
    override fun toString(): String = "Preference(preferenceMap=$preferenceMap)"
}
