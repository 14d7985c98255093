/*
 * Holds seven interest categories, each mapped from its annotated JSON key.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import com.google.gson.annotations.SerializedName

/**
 * With all parameters defaulted, Gson can use the no-argument constructor, so missing keys keep
 * the placeholder.
 */
data class InterestMap(
    @SerializedName("旅游偏好") val travel: String = "未知",
    @SerializedName("运动偏好") val sports: String = "未知",
    @SerializedName("游戏偏好") val gaming: String = "未知",
    @SerializedName("萌宠偏好") val pets: String = "未知",
    @SerializedName("休闲方式") val leisure: String = "未知",
    @SerializedName("购物偏好") val shopping: String = "未知",
    @SerializedName("内容偏好") val content: String = "未知"
)
