package com.oplus.persona.ability.algorithm.cardrecognize

import androidx.annotation.Keep

/**
 * 处理进度
 *
 * [docId] 文档Id
 * [processCnt] 已经处理过的个数
 */
@Keep
data class ProcessProgress(
    val docId: Long,
    val processCnt: Int
)
