package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

/**
 * 用户性格画像
 *
 * @property extraversionOrIntroversion 外向(Extraversion)/内向(Introversion)
 * @property sensingOrIntuition         感觉(Sensing)/直觉(Intuition)
 * @property thinkingOrFeeling          思考(Thinking)/情感(Feeling)
 * @property judgingOrPerceiving        判断(Judging)/感知(Perceiving)
 * @property valuesAndInterests         价值观与兴趣
 */
@Keep
data class Personality(
    val extraversionOrIntroversion: String,
    val sensingOrIntuition: String,
    val thinkingOrFeeling: String,
    val judgingOrPerceiving: String,
    val valuesAndInterests: String
)
