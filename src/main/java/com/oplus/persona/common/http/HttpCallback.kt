/*
 * Receives a request's outcome: body plus detail text, or an error code.
 */
package com.oplus.persona.common.http

interface HttpCallback {
    fun onSuccess(body: String, detail: String)
    fun onError(errCode: Int, errMsg: String?)
}
