/*
 * Contract for each pluggable strategy; run returns a Boolean verdict for its parameters.
 */
package com.oplus.persona.common.strategy

interface Strategy {
    val name: String
    val configPackage: Map<String, Any?>?
    suspend fun run(params: Map<String, Any?>?): Boolean
}
