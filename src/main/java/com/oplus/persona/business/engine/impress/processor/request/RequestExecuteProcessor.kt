/*
 * Turns an impression request into a result for the task pipeline. process first runs the one-time
 * snapshot check, then asks RequestHandlerFactory for the handler that matches the request's
 * updateMode and returns that handler's result with the original request attached as input. The
 * snapshot check reads a boolean from CommonMmkv. While that boolean is false, it sends a separate
 * mode 5 request that reuses the caller's user, token, device and package but carries empty update
 * data and a fresh random ID. This class only reads the flag and never writes it.
 */
package com.oplus.persona.business.engine.impress.processor.request

import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.intercept.TaskInterceptException
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestResultData
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.business.engine.impress.data.model.UpdateImpressData
import com.oplus.persona.business.engine.impress.processor.request.handler.RequestHandlerFactory
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.mmkv.CommonMmkv
import java.util.UUID

/**
 * Impression请求结果执行器
 * <p>
 * 处理请求并返回结果数据
 *
 */

class RequestExecuteProcessor : TaskProcessor<RequestTransferData, RequestResultData> {
    /**
     * These builders produce the log text and are only called inside the lambdas passed to the
     * lazy log methods.
     */
    companion object {
        private const val TAG = "ai.engine.business.impress.RequestExecuteProcessor"

        fun describeInitRequest(request: RequestTransferData): String {
            return "initRemoteImpressSnapshotIfNeeded - request: $request"
        }

        fun describeHasInitSnapshot(hasInitRemoteSnapshot: Boolean): String {
            return "initRemoteImpressSnapshotIfNeeded - hasInitRemoteSnapshot: $hasInitRemoteSnapshot"
        }

        fun describeSkipInit(): String {
            return "initRemoteImpressSnapshotIfNeeded Skip update: hasInitRemoteSnapshot = true"
        }

        fun describeQuerySnapshot(): String {
            return "initRemoteImpressSnapshotIfNeeded execute querySnapshotExistedRequest"
        }

        fun describeProcessing(request: RequestTransferData): String {
            return "processing request: $request"
        }
    }

    /**
     * isEnabled starts as false and is mutable, so whoever owns the processor can switch it on.
     */
    override val name = "result_executor"
    override var isEnabled: Boolean = false

    /**
     * 首次请求初始化远程印象快照
     * 当MMKV中没有远程Snapshot标记时，尝试远程请求
     *
     * @param data 请求传递数据
     */
    suspend fun initRemoteImpressSnapshotIfNeeded(data: RequestTransferData) {
        PsnLog.instance.infoLazy(TAG) { describeInitRequest(data) }
        // The read defaults to false when the key is absent, so a store that lacks the key leads
        // to the remote query.
        val hasInitRemoteSnapshot = CommonMmkv.mmkv.getBoolean("has_init_remote_snapshot", false)
        PsnLog.instance.infoLazy(TAG) {
            describeHasInitSnapshot(hasInitRemoteSnapshot)
        }
        if (hasInitRemoteSnapshot) {
            PsnLog.instance.infoLazy(TAG) {
                describeSkipInit()
            }
            // Once the flag is true, no extra request is made and process goes straight to the
            // main handler.
            return
        }
        // 更新模式5：查询远程快照是否存在
        val querySnapshotExistedRequest =
            RequestTransferData(
                data.userId,
                data.userToken,
                data.accountDeviceId,
                UpdateImpressData(),
                5,
                data.appPackageName,
                false,
                requestID = UUID.randomUUID().toString()
            )
        // The handler is chosen from the synthetic request's mode, 5, not from the caller's
        // updateMode.
        val handler = RequestHandlerFactory.create(querySnapshotExistedRequest.updateMode)
        // The query's result is discarded. An exception thrown here escapes process before the
        // caller's own request is handled.
        handler.handle(querySnapshotExistedRequest)
        PsnLog.instance.infoLazy(TAG) { describeQuerySnapshot() }
    }

    /**
     * 处理印象请求
     *
     * @param data 请求传递数据
     * @param context 任务执行上下文
     * @return 处理结果数据
     */
    override suspend fun process(data: RequestTransferData, context: TaskExecutionContext): RequestResultData {
        initRemoteImpressSnapshotIfNeeded(data)
        PsnLog.instance.debugLazy(TAG) { describeProcessing(data) }
        val handler = RequestHandlerFactory.create(data.updateMode)
        // A non-null result is tagged with the originating request. A null result raises
        // TaskInterceptException instead of returning null.
        return handler.handle(data)?.also {
            it.input = data
        } ?: throw TaskInterceptException("Result data is empty, no need to continue")
    }

}
