/*
 * Sends a list of user ids to a cloud endpoint and reports their account status through a
 * callback. The endpoint URL comes from CloudEnvRouter, and the request body gets a fresh request
 * id. The request is posted asynchronously with OkHttpHelper, and the reply is parsed into a
 * BaseResponse wrapper. A code of 0 delivers the payload to onSuccess. Any other code, an
 * unparseable body or a transport error goes to the caller's onError.
 */
package com.oplus.persona.ability.account

import com.google.gson.reflect.TypeToken
import com.oplus.persona.ability.account.data.QueryAccountStatusRequest
import com.oplus.persona.ability.account.data.QueryAccountStatusResponse
import com.oplus.persona.ability.algorithm.persona.common.response.BaseResponse
import com.oplus.persona.common.aiclient.CloudEnvRouter
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.ext.gson
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.http.HttpCallback
import com.oplus.persona.common.http.OkHttpHelper
import com.oplus.persona.common.log.PsnLog

class AccountAbility {
    fun queryAccountStatus(userIds: List<String>, callback: AccountStatusCallback) {
        // Get cloud api url
        val cloudApiUrlAndToken = CloudEnvRouter.buildUrl(AppContextHolder.getAppContext(), "method_query_account_status")
        val requestJson = QueryAccountStatusRequest(userIds).toJson()
        OkHttpHelper.postAsync(
            cloudApiUrlAndToken.first, // Cloud API URL
            requestJson, // Request body
            object : HttpCallback {
                override fun onSuccess(data: String, msg: String) {
                    // Parse the response body, null if it is not valid JSON of the expected type
                    val response: BaseResponse<QueryAccountStatusResponse>? = try {
                        gson.fromJson(data, object : TypeToken<BaseResponse<QueryAccountStatusResponse>>() {}.type)
                    } catch (e: Exception) {
                        PsnLog.logException(
                            "GsonExt",
                            "type:${BaseResponse::class.java.name} toJsonElementByType error,",
                            e
                        )
                        null
                    }
                    if (response != null) {
                        PsnLog.i(TAG, "queryAccountStatus requestId:${response.requestID}")
                        // Code 0 marks success, and response.data is passed on as is;
                        // AccountStatusCallback.onSuccess accepts a null payload.
                        if (response.code == 0) {
                            callback.onSuccess(response.data)
                        } else {
                            PsnLog.e(TAG, "onError data:$data")
                            callback.onError(response.code, response.message)
                        }
                    } else {
                        PsnLog.e(TAG, "onError data:$data")
                        // 1009 with a fixed message is reported when the body could not be parsed
                        // into a response.
                        callback.onError(1009, "return error data")
                    }
                }

                // Transport-level failures are forwarded unchanged.
                override fun onError(errCode: Int, errMsg: String?) {
                    PsnLog.e(TAG, "onError errCode: $errCode errMsg: $errMsg")
                    callback.onError(errCode, errMsg)
                }
            })
    }

    companion object {
        private const val TAG = "AccountAbility"
    }
}
