/*
 * Deletes this account's impress portrait from the cloud by chaining two callback-based calls into
 * one suspend flow. clean() first suspends until the account helper reports the signed-in account.
 * It then passes that account's token and device ID to CleanAbility and suspends again until that
 * callback fires. Each private callback class wraps a CancellableContinuation and turns success
 * into a resumed value and any failure into an exception, so an error at either step propagates
 * out of clean() to its caller. Per-user cleaning does nothing here.
 */
package com.oplus.persona.business.engine.impress.data.repository

import com.oplus.persona.ability.clean.CleanAbility
import com.oplus.persona.ability.clean.CleanCallback
import com.oplus.persona.business.clean.task.CleanTask
import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.AccountHelper
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 印像数据清理。
 */
class CleanCloudImpressPortraitTask : CleanTask {
    /**
     * Set to 0, below the 1 used by CleanLocalImpressTask.
     */
    override val priority: Int = 0

    override val name: String = "CleanCloudTask"

    /**
     * Built on the first clean() call and then reused for the life of this task.
     */
    private val cleanAbility by lazy {
        CleanAbility()
    }

    override suspend fun clean() {
        // Must run first: if the account lookup throws, no cleanup request is sent.
        val accountData = fetchAccountData()
        cleanImpressPortrait(accountData)
    }

    /**
     * Left empty, so calling it with any list returns at once without a network request.
     */
    override suspend fun clean(userIds: List<String>) {
        // 目前没有按用户ID清理的云端数据。
    }

    /**
     * 删除印像画像，删除结果最终是通过 *suspendCancellableCoroutine* 异步返回。
     */
    private suspend fun cleanImpressPortrait(accountData: AccountData) {
        // The Boolean it resumes with is discarded; only whether it resumes normally or throws
        // matters to clean().
        suspendCancellableCoroutine<Boolean> { continuation ->
            cleanAbility.cleanImpressPortrait(
                accountData.userToken, accountData.accountDeviceId,
                CleanResultCallback(continuation)
            )
        }
    }

    /**
     * 获取账号信息（ssoid、Token及设备ID），账号信息是通过 *suspendCancellableCoroutine* 异步返回。
     */
    private suspend fun fetchAccountData(): AccountData = suspendCancellableCoroutine { continuation ->
        AccountHelper.instance.getAccountInfo(
            AppContextHolder.appContext,
            AccountInfoCallback(continuation),
            false
        )
    }

    /**
     * *清理*处理类。
     */
    private class CleanResultCallback(
        private val continuation: CancellableContinuation<Boolean>
    ) : CleanCallback {
        override fun onSuccess(result: String?) {
            PsnLog.instance.info(TAG, "cleanImpressPortrait onSuccess")
            // A null payload is treated as a failure even though the service reported success.
            result?.apply {
                continuation.resume(true)
            } ?: run {
                continuation.resumeWithException(
                    Exception("cleanImpressPortrait onSuccess, result is null")
                )
            }
        }

        override fun onError(errCode: Int, errMsg: String?) {
            continuation.resumeWithException(
                Exception("cleanImpressPortrait onError, errCode: $errCode, errMsg: $errMsg")
            )
        }
    }

    /**
     * *账号信息*处理类。
     */
    private class AccountInfoCallback(
        private val continuation: CancellableContinuation<AccountData>
    ) : AccountHelper.LoginCallback {
        override fun call(response: AcApiResponse<AcAccountToken>) {
            if (response.isSuccess) {
                PsnLog.instance.info(TAG, "get account info success")
                // A missing ssoid becomes an empty string, and token and device ID likewise
                // default to empty; an empty token is still passed on to the cleanup call.
                val accountData = if (response.data?.ssoid != null) {
                    AccountData(
                        response.data?.ssoid ?: "",
                        response.data?.accessToken ?: "",
                        response.data?.deviceId ?: ""
                    )
                } else {
                    AccountData(
                        "", response.data?.accessToken ?: "",
                        response.data?.deviceId ?: ""
                    )
                }
                continuation.resume(accountData)
            } else {
                // The response code and message go into the exception text, so the failure seen by
                // the caller of clean() carries them.
                continuation.resumeWithException(Exception("get account info failed, code=${response.code} message=${response.msg}"))
            }
        }
    }

    companion object {
        private const val TAG = "CleanCloudTask"
    }
}
