/*
 * Groups life preferences, interest map and productivity, each defaulting to an instance built
 * from its own defaults.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import com.google.gson.annotations.SerializedName

data class PreferenceMap(
    @SerializedName("生活偏好") val lifePreferences: LifePreferences = LifePreferences(),
    @SerializedName("兴趣地图") val interestMap: InterestMap = InterestMap(),
    @SerializedName("生产力") val productivity: Productivity = Productivity()
)
