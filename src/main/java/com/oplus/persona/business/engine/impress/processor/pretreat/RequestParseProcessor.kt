/*
 * Checks an impression access aggregate and turns it into RequestTransferData. process runs
 * validateRequest first, which throws TaskInterceptException for a missing account or userId, a
 * missing update, or missing data outside modes 0 and 5. buildTransferData then fills the result,
 * taking credentials from resolveAccount. It replaces each absent value with an empty string, an
 * empty UpdateImpressData or a random UUID. The processor is named "request_parse" and reports
 * isEnabled as false.
 */
package com.oplus.persona.business.engine.impress.processor.pretreat

import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.intercept.TaskInterceptException
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.impress.data.behavior.ImpressAccessAggregate
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.business.engine.impress.data.model.UpdateImpressData
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.AccountHelper
import java.util.UUID

/**
 * 请求解析处理器
 * 解析 ImpressAccessAggregate，并转换为 RequestTransferData
 */
class RequestParseProcessor : TaskProcessor<ImpressAccessAggregate, RequestTransferData> {
    companion object {
        private const val TAG = "ai.engine.business.impress.RequestParseProcessor"
    }

    override val name: String = "request_parse"

    override val isEnabled: Boolean = false

    override suspend fun process(
        input: ImpressAccessAggregate,
        executionContext: TaskExecutionContext
    ): RequestTransferData {
        PsnLog.debugLazy(TAG) { "process request is ${input.update}" }
        // 1. 验证请求参数
        validateRequest(input)

        // 2. 构建传输数据
        return buildTransferData(input)
    }

    /**
     * Keeps the given account when both its token and its device id are non-blank. Otherwise it
     * tries the current AccountHelper token, and if that fails it returns the given account, which
     * may still lack credentials.
     */
    private fun resolveAccount(accessAggregate: ImpressAccessAggregate): AccountData? {
        // 优先使用传入的用户账户数据
        val account = accessAggregate.userAccount
        if (!account?.userToken.isNullOrBlank() && !account?.accountDeviceId.isNullOrBlank()) {
            return account
        }

        // 如果用户账户数据为空，从 AccountHelper 中获取
        PsnLog.debug(TAG, "user account is null, try to get account data from account manager")
        // The current token is used only when its ssoid equals the request's userId, so
        // credentials from a different signed-in account are never substituted.
        val foregroundToken = AccountHelper.instance.currentToken()?.takeIf {
            it.ssoid == accessAggregate.userAccount?.userId
        }

        if (foregroundToken != null) {
            return AccountData(
                userId = foregroundToken.ssoid,
                userToken = foregroundToken.accessToken,
                accountDeviceId = foregroundToken.deviceId,
            )
        }

        return account
    }

    /**
     * A null update mode raises IllegalArgumentException, not TaskInterceptException. A null
     * update has already been intercepted by validateRequest.
     */
    private fun buildTransferData(accessAggregate: ImpressAccessAggregate): RequestTransferData {
        val account = resolveAccount(accessAggregate)
        // validateRequest 已确保 update 不为 null 且数据合法
        val updateMode = accessAggregate.update?.updateMode
            ?: throw IllegalArgumentException("Update mode cannot be null")
        // Missing account fields become empty strings, and a null requestId becomes a random UUID.
        // With mode 0 or 5, updateData may be null, and then an empty UpdateImpressData with no
        // memories and a blank pollId is sent instead.
        return RequestTransferData(
            userId = account?.userId ?: "",
            userToken = account?.userToken ?: "",
            accountDeviceId = account?.accountDeviceId ?: "",
            updateData = accessAggregate.update?.updateData ?: UpdateImpressData(
                memoryIds = arrayListOf(),
                memories = arrayListOf(),
                pollId = "",
            ),
            updateMode = updateMode,
            appPackageName = "com.oplus.dmp",
            shouldUpdateSnapshot = accessAggregate.shouldUpdateSnapshot,
            requestID = accessAggregate.requestId ?: UUID.randomUUID().toString(),
        )
    }

    private fun validateRequest(accessAggregate: ImpressAccessAggregate) {
        val account = accessAggregate.userAccount
        // Rejecting a blank userId here also gives resolveAccount a non-blank id to match against
        // the current token.
        if (account == null || account.userId.isBlank()) {
            throw TaskInterceptException("Invalid user account data")
        }

        // update.updateMode == PULL || update.updateMode = QUERY_SNAPSHOT_EXISTED 时不需要下发数据
        if (accessAggregate.update == null) {
            throw TaskInterceptException("source data is null, just return")
        }

        // 确保在非PULL非QUERY_SNAPSHOT_EXISTED操作中必须包含数据
        val updateMode = accessAggregate.update?.updateMode
        val updateData = accessAggregate.update?.updateData

        // Example: mode 0 or mode 5 with null data passes, while mode 1 with null data is
        // intercepted. Any mode with data present passes this check.
        if (updateMode != 0 &&
            updateMode != 5 && updateData == null
        ) {
            throw TaskInterceptException(
                "Update data is required for non-PULL or non-QUERY_SNAPSHOT_EXISTED operations",
            )
        }
    }
}
