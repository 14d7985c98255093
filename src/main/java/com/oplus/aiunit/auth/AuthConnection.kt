/*
 * Callback for an auth outcome: success, or failure with an integer code.
 */
package com.oplus.aiunit.auth

interface AuthConnection {

    fun onSuccess()

    fun onFail(code: Int)
}
