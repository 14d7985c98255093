/*
 * Asks the cloud to clear the impression portrait for one account device and reports the outcome
 * through a CleanCallback. The URL comes from a route key. The headers carry the user token, the
 * device IDs and a fixed package name, and the body is a default request serialized to JSON. The
 * reply is parsed into a BaseResponse: code 0 calls onSuccess, while any other code or unparseable
 * data calls onError, and transport failures are forwarded unchanged.
 */
package com.oplus.persona.ability.clean

import com.oplus.persona.ability.algorithm.persona.common.response.BaseResponse
import com.oplus.persona.ability.clean.data.CleanImpressPortraitRequest
import com.oplus.persona.common.aiclient.CloudEnvRouter
import com.oplus.persona.common.aiclient.DeviceInfo
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.ext.toJsonElementByType
import com.oplus.persona.common.http.HttpCallback
import com.oplus.persona.common.http.OkHttpHelper
import com.oplus.persona.common.log.PsnLog

class CleanAbility {

    companion object {
    }

    fun cleanImpressPortrait(userToken: String, accountDeviceId: String, cleanCallback: CleanCallback) {
        val pairResult = CloudEnvRouter.buildUrl(
            AppContextHolder.appContext,
            "method_clean_impress_portrait"
        )
        // The duid is looked up again on every call, not cached here.
        val headers = mutableMapOf<String, String>().apply {
            put("token", userToken)
            put("accountDeviceId", accountDeviceId)
            put("appPackage", "com.oplus.dmp")
            put("duid", DeviceInfo.getDuId(AppContextHolder.appContext))
        }
        // Only the URL half of the router's pair is used.
        OkHttpHelper.postAsync(
            pairResult.first,
            CleanImpressPortraitRequest().toJson(),
            object : HttpCallback {
                override fun onSuccess(data: String, msg: String) {
                    val resp: BaseResponse<String>? = data.toJsonElementByType<BaseResponse<String>>()

                    if (resp != null) {
                        PsnLog.info("CleanAbility", "cleanImpressPortrait result:$resp")
                        // Only code 0 counts as success, and the server's data is passed straight
                        // through.
                        if (resp.code == 0) {
                            cleanCallback.onSuccess(resp.data)
                        } else {
                            PsnLog.error("CleanAbility", "cleanImpressPortrait failed")
                            cleanCallback.onError(resp.code, resp.message)
                        }
                    } else {
                        PsnLog.error("CleanAbility", "cleanImpressPortrait parse error data:$data")
                        // A body that does not parse is reported with the fixed code 1009 instead
                        // of throwing.
                        cleanCallback.onError(1009, "return error data")
                    }
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    PsnLog.error("CleanAbility", "onError errCode: $errCode errMsg: $errMsg ")
                    cleanCallback.onError(errCode, errMsg)
                }
            },
            headers
        )
    }

}
