/*
 * Reports an upload's outcome: a poll id, or an error code and message.
 */
package com.oplus.persona.ability.algorithm.genpersonaability

interface GenPersonaCallback {
    fun onSuccess(pollId: String)
    fun onError(code: Int, msg: String?)
}
