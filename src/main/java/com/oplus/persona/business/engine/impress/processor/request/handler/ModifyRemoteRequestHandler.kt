/*
 * Sends one add or delete impression change through ImpressDataClient and turns the outcome into
 * RequestResultData. The modifyMode fixed at construction decides both the request that
 * createRequest builds and the task type that buildResult records. handle builds the request,
 * executes it, and on success returns the poll ID with a timestamp. An
 * ImpressRequestResultException becomes a result carrying an error tip and code, while any other
 * error is rethrown to the caller.
 */
package com.oplus.persona.business.engine.impress.processor.request.handler

import com.oplus.persona.ability.algorithm.impress.ImpressDataClient
import com.oplus.persona.ability.algorithm.impress.exception.ImpressRequestResultException
import com.oplus.persona.ability.algorithm.impress.request.BaseImpressRequest
import com.oplus.persona.ability.algorithm.impress.request.ImpressResult
import com.oplus.persona.ability.algorithm.impress.request.update.AddImpressRequest
import com.oplus.persona.ability.algorithm.impress.request.update.DeleteImpressRequest
import com.oplus.persona.ability.algorithm.impress.request.update.DeleteImpression
import com.oplus.persona.ability.algorithm.impress.response.data.ImpressErrorMessages
import com.oplus.persona.ability.algorithm.impress.response.update.UpdateImpressResult
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestResultData
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.common.log.PsnLog

/**
 * 修改远程Snapshot请求处理器基类
 */
open class ModifyRemoteRequestHandler(private val modifyMode: Int) : RequestHandler {
    companion object {
        private const val TAG = "ai.engine.business.impress.ModifyRemoteRequestHandler"

        fun describeCreateRequest(requestID: String): String {
            return "createRequest: $requestID"
        }

        fun describeSuccess(pollId: String, taskType: String): String {
            return "handleSuccess: pollId: $pollId, taskType: $taskType"
        }
    }

    /**
     * 处理更新印象请求
     */
    override suspend fun handle(
        request: RequestTransferData,
    ): RequestResultData? {
        val impressRequest = createRequest(request)
        // The cast assumes that success data is an UpdateImpressResult; any other type throws
        // ClassCastException.
        when (val result = ImpressDataClient.instance.execute(impressRequest)) {
            is ImpressResult.Success -> {
                return buildResult(request, result.data as UpdateImpressResult)
            }

            is ImpressResult.Error -> {
                PsnLog.instance.errorWithThrowable(TAG, "Modification request failed", result.exception)
                val exception = result.exception
                // Service-side failures become a normal result with an empty pollingId, so the
                // caller sees the error message and code instead of an exception.
                if (exception is ImpressRequestResultException) {
                    val errorTip = ImpressErrorMessages.resolveErrorTip(exception)
                    return RequestResultData(
                        userId = request.userId,
                        pollingId = "",
                        modifyMemoryRequestId = impressRequest.requestID,
                        modifyMemoryRequestMessage = errorTip,
                        code = exception.code
                    )
                } else {
                    // Errors of any other type propagate out of handle unchanged.
                    throw exception
                }
            }
        }
    }

    /**
     * 处理请求元数据转为特定请求
     */
    fun createRequest(requestData: RequestTransferData): BaseImpressRequest {
        PsnLog.instance.debugLazy(TAG) { describeCreateRequest(requestData.requestID) }
        // Only modes 2 and 3 are accepted; every other mode throws IllegalArgumentException before
        // anything is sent.
        return when (modifyMode) {
            // 删除印象
            3 -> {
                val deleteImpressions = ArrayList<DeleteImpression>()
                // Memories and IDs are paired by position. For example, memories [a, b] with
                // memoryIds [x, y] give (x, a) and (y, b). A memoryIds list shorter than memories
                // throws IndexOutOfBoundsException, and extra IDs are ignored.
                requestData.updateData.memories.forEachIndexed { index, memory ->
                    deleteImpressions.add(
                        DeleteImpression(
                            id = requestData.updateData.memoryIds[index],
                            content = memory,
                        )
                    )
                }
                DeleteImpressRequest(
                    requestID = requestData.requestID,
                    userId = requestData.userId,
                    userToken = requestData.userToken,
                    accountDeviceId = requestData.accountDeviceId,
                    appPackage = requestData.appPackageName,
                    impressionItems = deleteImpressions
                )
            }

            // 新增单条印象
            2 -> {
                // Only the first memory is sent; an empty memories list makes first() throw
                // NoSuchElementException.
                AddImpressRequest(
                    requestID = requestData.requestID,
                    userId = requestData.userId,
                    userToken = requestData.userToken,
                    accountDeviceId = requestData.accountDeviceId,
                    appPackage = requestData.appPackageName,
                    memoryDescription = requestData.updateData.memories.first()
                )
            }

            else -> {
                throw IllegalArgumentException("modifyMode is not valid")
            }
        }
    }

    /**
     * Maps mode 2 and mode 3 to their operation labels and returns an empty string for any other
     * mode.
     */
    fun getOperationType(): String {
        return when (modifyMode) {
            2 -> {
                "AI_IMPRESSION_CREATE"
            }
            3 -> {
                "AI_IMPRESSION_DELETE"
            }
            else -> ""
        }
    }

    /**
     * pollingTime is the current epoch milliseconds. The message is left empty, and
     * modifyMemoryRequestId takes request.requestID, the same ID that createRequest copied into
     * the outgoing request.
     */
    suspend fun buildResult(request: RequestTransferData, result: UpdateImpressResult): RequestResultData {
        val pollID = result.pollID
        val type = getOperationType()
        PsnLog.instance.debugLazy(TAG) {
            describeSuccess(pollID, type)
        }
        return RequestResultData(
            userId = request.userId,
            pollingId = pollID,
            pollingTime = System.currentTimeMillis(),
            modifyMemoryRequestId = request.requestID,
            modifyMemoryRequestMessage = "",
            taskType = type
        )
    }

}
