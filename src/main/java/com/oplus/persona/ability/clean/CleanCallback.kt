/*
 * Receives the outcome of a clean request: the result data, or an error code and message.
 */
package com.oplus.persona.ability.clean

interface CleanCallback {
    fun onSuccess(result: String?)
    fun onError(code: Int, msg: String?)
}
