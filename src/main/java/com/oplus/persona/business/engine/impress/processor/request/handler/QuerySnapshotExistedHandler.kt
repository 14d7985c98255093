/*
 * Checks through ImpressDataClient whether a remote snapshot exists for the user and, if it does
 * not, sends a QueryImpressRequest to pull data so that one is created. A check that reports the
 * snapshot exists, or a pull that succeeds, writes true under SNAPSHOT_FLAG_KEY in CommonMmkv; a
 * failed check or a failed pull leaves that flag unchanged. Whatever happens, handle returns the
 * same result holding only the user id and the request id, so errors are logged rather than thrown
 * to the caller.
 */
package com.oplus.persona.business.engine.impress.processor.request.handler

import com.oplus.persona.ability.algorithm.impress.ImpressDataClient
import com.oplus.persona.ability.algorithm.impress.request.ImpressResult
import com.oplus.persona.ability.algorithm.impress.request.query.data.QueryImpressRequest
import com.oplus.persona.ability.algorithm.impress.request.query.data.QuerySnapshotExistedRequest
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestResultData
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.mmkv.CommonMmkv
import java.util.UUID

/**
 * 查询云侧 snapshot 是否存在的请求处理器
 *
 * 通过 QuerySnapshotExistedRequest 查询云侧 snapshot 是否存在。
 * 如果不存在，则发起 QueryImpressRequest 拉取数据以初始化云侧 snapshot。
 */
class QuerySnapshotExistedHandler : RequestHandler {

    override suspend fun handle(data: RequestTransferData): RequestResultData {
        PsnLog.info(TAG) { "send request to query Remote snapshot existed" }

        val querySnapshotExistedRequest = buildSnapshotRequest(data)
        when (val result = ImpressDataClient.instance.execute(querySnapshotExistedRequest)) {
            is ImpressResult.Success -> {
                // A success whose data is not a Boolean, null included, is read as false, so an
                // unexpected payload leads to a pull rather than to skipping it.
                val res = result.data as? Boolean ?: false
                return handleQuerySuccess(data, res)
            }

            is ImpressResult.Error -> {
                // A failed check starts no pull and sets no flag, and the caller still gets the
                // usual result.
                return handleQueryFailure(data, result.exception)
            }
        }
    }

    /**
     * 构建请求结果数据（用于更新 RequestState）
     */
    private fun buildResult(
        data: RequestTransferData,
    ) = RequestResultData(
        userId = data.userId,
        pollingId = null,
        memoryTags = null,
        memories = null,
        impressionTemplate = null,
        modifyMemoryRequestId = data.requestID,
        modifyMemoryRequestMessage = null,
        config = null
    )

    /**
     * 构建 QueryImpressRequest 请求对象（用于强制从云侧拉取数据）
     */
    private fun buildImpressRequest(data: RequestTransferData): QueryImpressRequest {
        // A fresh random id is used here, unlike the snapshot check, which reuses the incoming
        // requestID.
        return QueryImpressRequest(
            UUID.randomUUID().toString(),
            data.userId,
            data.userToken,
            data.accountDeviceId,
            data.appPackageName,
            true
        )
    }

    /**
     * 构建 QuerySnapshotExistedRequest 请求对象（用于判断snapshot是否存在）
     */
    private fun buildSnapshotRequest(data: RequestTransferData): QuerySnapshotExistedRequest {
        return QuerySnapshotExistedRequest(
            data.requestID,
            data.userId,
            data.userToken,
            data.accountDeviceId,
            data.appPackageName
        )
    }

    /**
     * 处理查询请求失败
     *
     * @param data 请求数据
     * @param throwable 异常信息
     * @return 请求结果数据（用于更新 RequestState）
     */
    private fun handleQueryFailure(
        data: RequestTransferData,
        throwable: Throwable
    ): RequestResultData {
        PsnLog.error(
            TAG,
            "Query snapshot existed request failed, requestID: ${data.requestID}, userId: ${data.userId}",
            throwable
        )
        // This is the same result as on success, so the caller cannot tell a failed check from a
        // successful one by the return value.
        return buildResult(data)
    }

    /**
     * 处理查询请求成功
     *
     * 查询成功后，bool 字段表示 remoteSnapshot 是否存在
     *
     * @param data 请求数据
     * @param remoteSnapshotExisted remoteSnapshot 是否存在
     * @return 请求结果数据（用于更新 RequestState）
     */
    private suspend fun handleQuerySuccess(
        data: RequestTransferData,
        remoteSnapshotExisted: Boolean
    ): RequestResultData {
        // false starts a pull that suspends until its response arrives; true only records the
        // flag, with no second network call.
        if (!remoteSnapshotExisted) {
            PsnLog.info(TAG) { "Remote snapshot not existed, send pull request" }
            initRemoteSnapshot(data)
        } else {
            PsnLog.info(TAG) { "Remote snapshot existed, skip pull request" }
            CommonMmkv.mmkv.putBoolean(SNAPSHOT_FLAG_KEY, true)
        }
        return buildResult(data)
    }

    /**
     * 执行云侧数据拉取
     * 
     * 拉取成功后设置标识位为 true，标识云侧 snapshot 已初始化
     *
     * @param data 请求数据
     */
    private suspend fun initRemoteSnapshot(data: RequestTransferData) {
        PsnLog.info(TAG) {
            "Remote snapshot not exists, pulling memory data to sync, " +
                "userId: ${data.userId}, requestID: ${data.requestID}"
        }
        val impressRequest = buildImpressRequest(data)
        // This runs inside handleQuerySuccess, so handle does not return until this pull has
        // finished.
        val impressResult = ImpressDataClient.instance.execute(impressRequest)
        when (impressResult) {
            is ImpressResult.Success -> {
                CommonMmkv.mmkv.putBoolean(SNAPSHOT_FLAG_KEY, true)
                PsnLog.info(TAG) { "init remote snapshot succeeded, snapshot flag set to true" }
            }

            is ImpressResult.Error -> {
                // On failure the flag is left unchanged and the error is logged, not rethrown.
                PsnLog.error(
                    TAG, "init remote snapshot failed", impressResult.exception
                )
            }
        }
    }

    companion object {
        private const val TAG = "ai.engine.business.impress.QuerySnapshotExistedHandler"
        /**
         * Key of the persisted flag; this class only ever writes true to it and never reads or
         * clears it.
         */
        private const val SNAPSHOT_FLAG_KEY = "has_init_remote_snapshot"
    }
}
