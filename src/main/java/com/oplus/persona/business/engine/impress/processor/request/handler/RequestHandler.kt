package com.oplus.persona.business.engine.impress.processor.request.handler

import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestResultData
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData

/**
 * 请求处理器接口
 * 
 * 处理器负责执行具体的请求逻辑，并返回处理结果。
 */
interface RequestHandler {
    /**
     * 处理请求
     * 
     * @param data 请求数据
     * @return 请求结果数据
     */
    suspend fun handle(data: RequestTransferData): RequestResultData?
}
