/*
 * Top-level persona record with an optional update time.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

/**
 * Keep stops shrinkers renaming these unannotated fields.
 */
@Keep
data class UserPersona(
    val name: String,
    val demographics: Demographics,
    val personality: Personality,
    val preference: Preference,
    val updateTime: String = ""
)
