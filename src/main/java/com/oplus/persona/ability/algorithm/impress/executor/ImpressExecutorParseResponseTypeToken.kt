/*
 * Captures ImpressResponse<Any> at runtime, the same type as the parse-failure token.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.google.gson.reflect.TypeToken
import com.oplus.persona.ability.algorithm.impress.response.ImpressResponse

class ImpressExecutorParseResponseTypeToken : TypeToken<ImpressResponse<Any>>()
