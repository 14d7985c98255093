/*
 * Polls impressions: the request is serialized to JSON for the poll method named in the
 * constructor, and the JSON reply is decoded into an ImpressResponse wrapping PollImpressResult.
 * The companion functions act as ImpressRequestExecutor's serializer, parameter builder and
 * success and failure parsers. Unlike its siblings, parseResult is public.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.persona.ability.algorithm.impress.request.query.data.PollImpressRequest
import com.oplus.persona.ability.algorithm.impress.response.ImpressResponse
import com.oplus.persona.ability.algorithm.impress.response.poll.PollImpressResult
import com.oplus.persona.common.log.PsnLog

class PollImpressExecutor: ImpressRequestExecutor<PollImpressRequest, PollImpressResult>(
    aidlInterfaceMethod = "method_request_poll_impress",
    requestRawGenerator = ::serializeRequest,
    paramGenerator = ::buildRequestParams,
    successHandler = ::parseResult,
    failureHandler = ::parseError,
) {
    companion object {
        private fun serializeRequest(pollImpressRequest: PollImpressRequest): String =
            getDefaultGson().toJson(pollImpressRequest)

        private fun buildRequestParams(params: PollImpressRequest) = buildParams(params)
        /**
         * Code 0 returns the data, for example {"code":0,"data":{...}} gives a PollImpressResult;
         * any other code, or a missing data field, gives null.
         */
        fun parseResult(data: String): PollImpressResult? {
            getDefaultGson()
            val pollImpressResp = Gson().fromJson<ImpressResponse<PollImpressResult>>(
                data,
                object : TypeToken<ImpressResponse<PollImpressResult>>() {}.type
            )
            PsnLog.infoWithLazy("ImpressExecutor", ParseResponseLog(pollImpressResp))
            return when (pollImpressResp.code) {
                0 -> pollImpressResp
                else -> null
            }?.data
        }

        /**
         * Extracts code and message for the failure path; a null message is replaced with an empty
         * string.
         */
        private fun parseError(data: String): Pair<Int, String> {
            getDefaultGson()
            val pollImpressResp = Gson().fromJson<ImpressResponse<ImpressResponse<PollImpressRequest>>>(
                data,
                object :
                    TypeToken<ImpressResponse<ImpressResponse<PollImpressRequest>>>() {}.type
            )
            return Pair(pollImpressResp.code, pollImpressResp.message ?: "")
        }
    }
}
