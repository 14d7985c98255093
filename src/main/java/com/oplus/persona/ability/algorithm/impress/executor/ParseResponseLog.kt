/*
 * Wraps an ImpressResponse as a function that builds its log text only when invoked.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.oplus.persona.ability.algorithm.impress.response.ImpressResponse

internal class ParseResponseLog(
    private val response: ImpressResponse<*>
) : () -> String {
    override fun invoke(): String = "parse response result: $response"
}
