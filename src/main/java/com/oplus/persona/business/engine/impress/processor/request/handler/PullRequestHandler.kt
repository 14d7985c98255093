/*
 * Serves a pull request by building a QueryImpressRequest from the transfer data and running it
 * through the shared ImpressDataClient instance. A successful query is converted into
 * RequestResultData via ImpressionConverter. An error result is logged and its exception rethrown,
 * so the caller sees a failure as an exception and not as null.
 */
package com.oplus.persona.business.engine.impress.processor.request.handler

import com.oplus.persona.ability.algorithm.impress.ImpressDataClient
import com.oplus.persona.ability.algorithm.impress.request.ImpressResult
import com.oplus.persona.ability.algorithm.impress.request.query.data.QueryImpressRequest
import com.oplus.persona.ability.algorithm.impress.response.query.QueryImpressResult
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestResultData
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.common.log.PsnLog

/**
 * Handler for pull request.
 */
internal class PullRequestHandler : RequestHandler {
    companion object {
        private const val TAG = "ai.engine.business.impress.PullIRequestHandler"
    }

    override suspend fun handle(data: RequestTransferData): RequestResultData? {
        val requestData = QueryImpressRequest(
            requestID = data.requestID,
            userId = data.userId,
            userToken = data.userToken,
            accountDeviceId = data.accountDeviceId,
            appPackage = data.appPackageName,
            shouldUpdateSnapshot = data.shouldUpdateSnapshot
        )
        val result = ImpressDataClient.instance.execute(requestData)
        return when (result) {
            is ImpressResult.Success -> {
                // Hard cast, so success data of any other type throws ClassCastException here.
                val queriedResult = result.data as QueryImpressResult
                // Unlike the polling path, the query's template and config are passed through
                // here, and the request id is echoed back.
                ImpressionConverter().buildTransferData(
                    userId = data.userId,
                    impressions = queriedResult.impressionItems,
                    impressTemplate = queriedResult.impressionTemplate,
                    config = queriedResult.config,
                    modifyMemoryRequestId = data.requestID
                )
            }

            is ImpressResult.Error -> {
                val e = result.exception
                PsnLog.errorWithThrowable(TAG, "Pull request failed", e)
                // Rethrowing carries the failure out of handle, so this branch never returns a
                // value.
                throw e
            }
        }
    }
}
