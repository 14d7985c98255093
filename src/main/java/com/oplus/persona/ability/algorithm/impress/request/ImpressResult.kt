package com.oplus.persona.ability.algorithm.impress.request

/**
 * 概念: 结果
 *      [Success] 成功
 *      [Error] 异常
 */
sealed class ImpressResult {
    /**
     * data is Any, so callers must cast it to the expected result type.
     */
    data class Success(val data: Any) : ImpressResult()
    data class Error(val exception: Throwable) : ImpressResult()
}
