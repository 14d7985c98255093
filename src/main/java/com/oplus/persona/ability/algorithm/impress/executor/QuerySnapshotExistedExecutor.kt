/*
 * Asks whether a snapshot exists, sending the request as JSON to the method named in the
 * constructor and reading a Boolean from the data of the JSON reply. The companion functions
 * supply ImpressRequestExecutor with its serializer, parameter builder and reply parsers.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.persona.ability.algorithm.impress.request.query.data.QuerySnapshotExistedRequest
import com.oplus.persona.ability.algorithm.impress.response.ImpressResponse
import com.oplus.persona.common.log.PsnLog

class QuerySnapshotExistedExecutor: ImpressRequestExecutor<QuerySnapshotExistedRequest, Boolean>(
    aidlInterfaceMethod = "method_query_snapshot_existed",
    requestRawGenerator = ::serializeRequest,
    paramGenerator = ::buildRequestParams,
    successHandler = ::parseResult,
    failureHandler = ::parseError,
) {
    companion object {
        private fun serializeRequest(querySnapshotExistedRequest: QuerySnapshotExistedRequest): String =
            getDefaultGson().toJson(querySnapshotExistedRequest)

        private fun buildRequestParams(params: QuerySnapshotExistedRequest) = buildParams(params)
        /**
         * {"code":0,"data":true} gives true and {"code":0,"data":false} gives false. A non-zero
         * code or missing data gives null, so null differs from a confirmed false.
         */
        fun parseResult(data: String): Boolean? {
            getDefaultGson()
            val querySnapshotExistedResp = Gson().fromJson<ImpressResponse<Boolean>>(
                data,
                object : TypeToken<ImpressResponse<Boolean>>() {}.type
            )
            PsnLog.infoWithLazy("ImpressExecutor", ParseResponseLog(querySnapshotExistedResp))
            return when (querySnapshotExistedResp.code) {
                0 -> querySnapshotExistedResp
                else -> null
            }?.data
        }

        /**
         * Returns the code and the message, with an empty string when the message is absent.
         */
        private fun parseError(data: String): Pair<Int, String> {
            getDefaultGson()
            val querySnapshotExistedResp = Gson().fromJson<ImpressResponse<ImpressResponse<Boolean>>>(
                data,
                object :
                    TypeToken<ImpressResponse<ImpressResponse<Boolean>>>() {}.type
            )
            return Pair(querySnapshotExistedResp.code, querySnapshotExistedResp.message ?: "")
        }
    }
}
