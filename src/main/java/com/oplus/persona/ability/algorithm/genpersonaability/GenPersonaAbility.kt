/*
 * Sends an UploadUserDataRequest as JSON in a POST to a URL from CloudEnvRouter.
 * UploadStreamCallback then turns the HTTP outcome into a success or error call on the given
 * GenPersonaCallback. The method itself returns nothing, so the caller learns the result only
 * through that callback.
 */
package com.oplus.persona.ability.algorithm.genpersonaability

import com.oplus.persona.ability.algorithm.genpersonaability.data.UploadUserDataRequest
import com.oplus.persona.common.aiclient.CloudEnvRouter
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.http.OkHttpHelper
import com.oplus.persona.common.log.PsnLog

class GenPersonaAbility {
    fun uploadUserData(
        request: UploadUserDataRequest,
        extraHeader: Map<String, String>,
        callback: GenPersonaCallback
    ) {
        PsnLog.instance.debug(
            TAG,
            "uploadUserData: requestID：${request.requestID}"
        )
        // Only the first element of the returned pair is used, as the POST URL; the second element
        // is ignored.
        val pair = CloudEnvRouter.buildUrl(method = "method_request_gen_persona")
        val uploadHttpRequestCallback = UploadStreamCallback(callback)
        // extraHeader is passed as the request headers.
        OkHttpHelper.postAsync(
            url = pair.first,
            jsonBody = request.toJson(),
            callback = uploadHttpRequestCallback,
            headers = extraHeader,
        )
    }

    companion object {
        private const val TAG = "GenPersonaAbility"
    }
}
