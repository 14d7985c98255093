/*
 * Adds impressions by sending the request as JSON to the service method named in the constructor,
 * then decoding the JSON reply as an ImpressResponse wrapping UpdateImpressResult. The companion
 * functions are handed to ImpressRequestExecutor as its request serializer, parameter builder,
 * success parser and failure parser.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.persona.ability.algorithm.impress.request.update.AddImpressRequest
import com.oplus.persona.ability.algorithm.impress.response.ImpressResponse
import com.oplus.persona.ability.algorithm.impress.response.update.UpdateImpressResult
import com.oplus.persona.common.log.PsnLog

class AddImpressExecutor : ImpressRequestExecutor<AddImpressRequest, UpdateImpressResult>(
    aidlInterfaceMethod = "method_request_add_impress",
    requestRawGenerator = ::serializeRequest,
    paramGenerator = ::buildRequestParams,
    successHandler = ::parseResult,
    failureHandler = ::parseError,
) {
    companion object {
        private fun serializeRequest(addImpressRequest: AddImpressRequest): String =
            getDefaultGson().toJson(addImpressRequest)

        private fun buildRequestParams(params: AddImpressRequest) = buildParams(params)

        /**
         * Only code 0 counts as success. {"code":0,"data":{...}} yields the data object, while
         * {"code":5} yields null, and so does code 0 with no data field.
         */
        private fun parseResult(data: String): UpdateImpressResult? {
            getDefaultGson()
            val updateImpressResp = Gson().fromJson<ImpressResponse<UpdateImpressResult>>(
                data,
                object : TypeToken<ImpressResponse<UpdateImpressResult>>() {}.type
            )
            PsnLog.infoWithLazy("ImpressExecutor", ParseResponseLog(updateImpressResp))
            return when (updateImpressResp.code) {
                0 -> updateImpressResp
                else -> null
            }?.data
        }

        /**
         * Only code and message are read from the failure JSON, and a missing message becomes an
         * empty string, so the second value of the pair is never null.
         */
        private fun parseError(data: String): Pair<Int, String> {
            getDefaultGson()
            val updateImpressResp = Gson().fromJson<ImpressResponse<ImpressResponse<AddImpressRequest>>>(
                data,
                object :
                    TypeToken<ImpressResponse<ImpressResponse<AddImpressRequest>>>() {}.type
            )
            return Pair(updateImpressResp.code, updateImpressResp.message ?: "")
        }
    }
}
