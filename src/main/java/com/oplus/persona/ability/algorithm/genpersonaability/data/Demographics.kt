/*
 * Holds a person's age, gender, nationality, language and career information, all as strings.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

@Keep
data class Demographics(
    val age: String,
    val gender: String,
    val nationality: String,
    val language: String,
    val careerInformation: String,
)
