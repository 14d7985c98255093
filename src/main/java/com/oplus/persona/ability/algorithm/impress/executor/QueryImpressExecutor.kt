/*
 * Queries impressions by sending the request as JSON to the query method named in the constructor
 * and decoding the JSON reply into an ImpressResponse wrapping QueryImpressResult. The companion
 * functions serve ImpressRequestExecutor as its serializer, parameter builder and success and
 * failure parsers, with parseResult left public.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.persona.ability.algorithm.impress.request.query.data.QueryImpressRequest
import com.oplus.persona.ability.algorithm.impress.response.ImpressResponse
import com.oplus.persona.ability.algorithm.impress.response.query.QueryImpressResult
import com.oplus.persona.common.log.PsnLog

class QueryImpressExecutor: ImpressRequestExecutor<QueryImpressRequest, QueryImpressResult>(
    aidlInterfaceMethod = "method_request_query_impress",
    requestRawGenerator = ::serializeRequest,
    paramGenerator = ::buildRequestParams,
    successHandler = ::parseResult,
    failureHandler = ::parseError,
) {
    companion object {
        private fun serializeRequest(queryImpressRequest: QueryImpressRequest): String =
            getDefaultGson().toJson(queryImpressRequest)

        private fun buildRequestParams(params: QueryImpressRequest) = buildParams(params)

        /**
         * Success requires code 0: {"code":0,"data":{...}} yields a QueryImpressResult, while a
         * non-zero code or an absent data field yields null.
         */
        fun parseResult(data: String): QueryImpressResult? {
            getDefaultGson()
            val queryImpressResp = Gson().fromJson<ImpressResponse<QueryImpressResult>>(
                data,
                object : TypeToken<ImpressResponse<QueryImpressResult>>() {}.type
            )
            PsnLog.infoWithLazy("ImpressExecutor", ParseResponseLog(queryImpressResp))
            return when (queryImpressResp.code) {
                0 -> queryImpressResp
                else -> null
            }?.data
        }

        /**
         * Reads only code and message from a failed reply; a missing message turns into an empty
         * string, so the pair never holds null.
         */
        private fun parseError(data: String): Pair<Int, String> {
            getDefaultGson()
            val queryImpressResp = Gson().fromJson<ImpressResponse<ImpressResponse<QueryImpressRequest>>>(
                data,
                object :
                    TypeToken<ImpressResponse<ImpressResponse<QueryImpressRequest>>>() {}.type
            )
            return Pair(queryImpressResp.code, queryImpressResp.message ?: "")
        }
    }
}
