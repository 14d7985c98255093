/*
 * Carries the caller's request context through algorithm processing: user, token, account device,
 * update payload and mode, package and request id. RequestResultData refers back to it through its
 * input field.
 */
package com.oplus.persona.business.engine.impress.data.behavior.transfer

import com.oplus.persona.business.engine.impress.data.model.UpdateImpressData

/**
 * 中转数据
 */
data class RequestTransferData(
    /**
     * 用户ID
     */
    val userId: String,
    /**
     * 用户Token
     */
    val userToken: String,
    /**
     * 账号设备ID
     */
    val accountDeviceId: String,
    /**
     * 更新印象数据
     */
    val updateData: UpdateImpressData,
    /**
     * 更新类型
     */
    val updateMode: Int,
    /**
     * 包名
     */
    val appPackageName: String,
    /**
     * true 表示处理后更新快照，false表示不处理更新快照
     */
    val shouldUpdateSnapshot: Boolean = true,

    /**
     * 请求ID
     */
    val requestID: String
) {
    /**
     * Shows only the first 16 characters of userToken, or the whole token if it is shorter, and
     * omits updateData, updateMode and appPackageName.
     */
    override fun toString(): String {
        return "uId='$userId', uToken='${userToken.take(16)}', " +
            "uDid='$accountDeviceId' shouldUpdateSnapshot='$shouldUpdateSnapshot', requestID='$requestID'"
    }
}
