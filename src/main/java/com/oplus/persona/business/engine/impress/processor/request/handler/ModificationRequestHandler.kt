/*
 * Turns a modification request into a result that holds only the user id, the request id and the
 * exposure time, with no memories or tags.
 */
package com.oplus.persona.business.engine.impress.processor.request.handler

import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestResultData
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.common.log.PsnLog

/**
 * 修改请求处理器
 *
 * 处理修改数据更新请求，返回包含曝光时间的请求结果。
 */
class ModificationRequestHandler : RequestHandler {

    override suspend fun handle(data: RequestTransferData): RequestResultData {
        PsnLog.debug(TAG) { "handle update data is ${data.updateData}" }
        
        val userId = data.userId

        // Zero or negative times become null, so only a positive value, such as 5000, is passed
        // on.
        val exposureTime = data.updateData.exposureTime.takeIf { it > 0L }

        return RequestResultData(
            userId = userId,
            modifyMemoryRequestId = data.requestID,
            exposureTime = exposureTime,
            memoryTags = null,
            memories = null
        )
    }

    private companion object {
        private const val TAG = "ai.engine.business.impress.ModificationRequestHandler"
    }
}
