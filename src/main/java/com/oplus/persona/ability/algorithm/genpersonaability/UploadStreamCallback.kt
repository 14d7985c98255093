/*
 * Adapts an HttpCallback to a GenPersonaCallback. A successful HTTP body is parsed as
 * UploadUserDataResult and routed by its code, while transport errors pass straight through.
 */
package com.oplus.persona.ability.algorithm.genpersonaability

import com.oplus.persona.ability.algorithm.genpersonaability.data.UploadUserDataResult
import com.oplus.persona.common.ext.gson
import com.oplus.persona.common.http.HttpCallback
import com.oplus.persona.common.log.PsnLog

class UploadStreamCallback(private val callback: GenPersonaCallback) : HttpCallback {
    override fun onSuccess(data: String, msg: String) {
        PsnLog.instance.debug(TAG, "onStream data: $data msg: $msg")
        // Parse failures are logged and treated as a missing result
        val result: UploadUserDataResult? = try {
            gson.fromJson(data, UploadUserDataResult::class.java)
        } catch (e: Exception) {
            PsnLog.instance.exception(
                "GsonExt",
                "type:${UploadUserDataResult::class.java.name} toJsonElement error,",
                e
            )
            null
        }
        // Code 0 means success. Any other code goes to onError with the server's message, so code
        // 5 gives onError(5, message). Because let returns Unit here, the elvis branch runs only
        // when parsing left result null, which reports code 1009.
        result?.let {
            if (it.code == 0) {
                // A null pollID is reported as an empty string rather than as an error.
                callback.onSuccess(result.data.pollID ?: "")
            } else {
                callback.onError(it.code, it.message)
            }
        } ?: callback.onError(1009, "return error data")
    }

    /**
     * Transport errors reach the caller with their original code and message.
     */
    override fun onError(errCode: Int, errMsg: String?) {
        PsnLog.instance.error(TAG, "onError errCode: $errCode errMsg: $errMsg ")
        callback.onError(errCode, errMsg)
    }

    companion object {
        private const val TAG = "GenPersonaAbility"
    }
}
