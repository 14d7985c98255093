/*
 * Holds one anti-spam check result; every field is nullable, so callers must handle absent values.
 */
package com.oplus.aiunit.antispam.client

import androidx.annotation.Keep

/**
 * Stops code shrinkers from removing or renaming this class and its fields.
 */
@Keep
data class AntiSpamResult(
    val content: String?, // 内容
    val sceneId: String?, // sceneId
    val status: Int?, // 状态码
    val msg: String?,
    val rate: Float?,  //风险等级
    val hits: List<Hits>?, //识别结果详细信息
    val sessionId: String?,  //sessionId
    val isSample: Boolean? // 是否为采样，true为采样，false为不采样
)
