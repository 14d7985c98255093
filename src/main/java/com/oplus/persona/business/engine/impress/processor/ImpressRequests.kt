/*
 * Builds Bundle-based update commands for the impress engine and sends each one through a new
 * PersonaAICommandRequester. Every request carries the engine id and a request id, and the integer
 * updateMode selects the kind of update: 0 full, 1 polling, 2 tag, 3 item edit, 4 since a
 * timestamp. The snapshot-seeding request sets initRemoteSnapshot instead of a mode and is gated
 * by a stored flag and by network state. The other methods send unconditionally and return the
 * requester's response.
 */
package com.oplus.persona.business.engine.impress.processor

import android.content.Context
import android.os.Bundle
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.business.engine.core.command.request.PersonaAICommandRequester
import com.oplus.persona.business.engine.impress.data.model.AccountData
import com.oplus.persona.business.engine.impress.data.model.UpdateImpressData
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.mmkv.CommonMmkv
import com.oplus.persona.common.utils.NetworkUtil
import java.util.UUID

/**
 * 印象系统请求封装类，负责处理与印象相关的各种请求
 */
object ImpressRequests {

    /**
     * 构造初始化日志信息
     * @param hasInitRemoteSnapshot 是否已初始化远程快照
     * @param isNetworkAvailable 网络是否可用
     * @return 日志信息
     */
    fun buildInitLogMessage(hasInitRemoteSnapshot: Boolean, isNetworkAvailable: Boolean): String {
        // Reports both values that initRemoteSnapshotIfNeeded checks, before it decides whether to
        // send.
        return "initRemoteImpressSnapshotIfNeeded - hasInitRemoteSnapshot: $hasInitRemoteSnapshot, " +
                "isNetworkAvailable: $isNetworkAvailable"
    }

    /**
     * 构造跳过更新日志信息
     * @param hasInitRemoteSnapshot 是否已初始化远程快照
     * @param isNetworkAvailable 网络是否可用
     * @return 日志信息
     */
    fun buildSkipUpdateLogMessage(hasInitRemoteSnapshot: Boolean, isNetworkAvailable: Boolean): String {
        return "initRemoteImpressSnapshotIfNeeded Skip update: " +
                "hasInitRemoteSnapshot=$hasInitRemoteSnapshot, isNetworkAvailable=$isNetworkAvailable"
    }

    /**
     * 初始化远程快照，如果需要的话
     * 仅在以下条件满足时执行：1. 尚未初始化过远程快照 2. 网络可用
     *
     * @param context 上下文
     * @param userAccount 账户数据
     * @param requestID 请求ID
     */
    fun initRemoteSnapshotIfNeeded(
        context: Context,
        userAccount: AccountData,
        requestID: String = UUID.randomUUID().toString()
    ) {
        // The flag defaults to false when it was never written. This object only reads it, and
        // while it reads false, each call made with the network up sends a request.
        val hasInitRemoteSnapshot = CommonMmkv.mmkv.getBoolean("has_init_remote_snapshot", false)
        // The network check uses the application context, while the context argument is used only
        // to build the requester.
        val isNetworkAvailable = NetworkUtil.isNetworkAvailable(AppContextHolder.instance.getAppContext())

        PsnLog.infoLazy("ai.engine.business.impress.") {
            buildInitLogMessage(hasInitRemoteSnapshot, isNetworkAvailable)
        }

        // Both conditions must hold. For example, flag false with the network up sends the
        // request; flag true or the network down only logs the skip.
        if (!hasInitRemoteSnapshot && isNetworkAvailable) {
            val requester = PersonaAICommandRequester(context)
            // Unlike the other requests, the account fields go in as three separate strings rather
            // than an account_data parcelable, and no updateMode is set.
            val parameters = Bundle().apply {
                putString("user_id", userAccount.userId)
                putString("user_token", userAccount.userToken)
                putString("account_device_id", userAccount.accountDeviceId)
                putString("engineId", EngineType.AI_IMPRESS_ENGINE.engineId)
                putBoolean("initRemoteSnapshot", true)
                putString("request_id", requestID)
            }
            // The Response from update is not used, so this method returns Unit whether the
            // request was sent or skipped.
            requester.update(parameters)
        } else {
            PsnLog.infoLazy("ai.engine.business.impress.") {
                buildSkipUpdateLogMessage(hasInitRemoteSnapshot, isNetworkAvailable)
            }
        }
    }

    /**
     * 通过标签更新印象
     *
     * @param context 上下文
     * @param accountData 账户数据
     * @param tag 标签内容
     * @param requestId 请求ID
     */
    suspend fun updateByTag(
        context: Context,
        accountData: AccountData,
        tag: String,
        requestId: String
    ): PersonaAICommandRequester.Response {
        val requester = PersonaAICommandRequester(context)
        val parameters = Bundle().apply {
            putParcelable("account_data", accountData)
            // Mode 2 wraps the single tag as a one-element memories list and sends no memory ids.
            putParcelable("update_data", UpdateImpressData(memories = listOf(tag)))
            putInt("updateMode", 2)
            putString("engineId", EngineType.AI_IMPRESS_ENGINE.engineId)
            putString("request_id", requestId)
        }
        return requester.update(parameters)
    }

    /**
     * 更新印象条目
     *
     * @param context 上下文
     * @param accountData 账户数据
     * @param memoryIds 记忆ID列表
     * @param memories 记忆字符串列表
     * @param requestId 请求ID
     */
    suspend fun updateImpressItems(
        context: Context,
        accountData: AccountData,
        memoryIds: List<Long>,
        memories: List<String>,
        requestId: String
    ): PersonaAICommandRequester.Response {
        val requester = PersonaAICommandRequester(context)
        val parameters = Bundle().apply {
            putParcelable("account_data", accountData)
            // Mode 3 carries the memory ids and the memory texts as two lists, passed through
            // exactly as given.
            putParcelable("update_data", UpdateImpressData(memoryIds = memoryIds, memories = memories))
            putInt("updateMode", 3)
            putString("engineId", EngineType.AI_IMPRESS_ENGINE.engineId)
            putString("request_id", requestId)
        }
        return requester.update(parameters)
    }

    /**
     * 发送印象轮询请求
     *
     * @param context 上下文
     * @param userAccount 账户数据
     * @param pollingId 轮询ID
     * @param requestID 请求ID
     */
    fun requestPollingUpdate(
        context: Context,
        userAccount: AccountData,
        pollingId: String,
        requestID: String
    ): PersonaAICommandRequester.Response {
        val requester = PersonaAICommandRequester(context)
        val parameters = Bundle().apply {
            putParcelable("account_data", userAccount)
            // Mode 1 puts only the polling id in update_data.
            putParcelable("update_data", UpdateImpressData(pollId = pollingId))
            putInt("updateMode", 1)
            putString("engineId", EngineType.AI_IMPRESS_ENGINE.engineId)
            putString("request_id", requestID)
        }
        return requester.update(parameters)
    }

    /**
     * 发送印象更新请求
     *
     * @param context 上下文
     * @param userAccount 账户数据
     * @param updateRemoteSnapshot 是否更新远程快照
     * @param requestID 请求ID
     */
    fun requestFullUpdate(
        context: Context,
        userAccount: AccountData,
        updateRemoteSnapshot: Boolean,
        requestID: String
    ): PersonaAICommandRequester.Response {
        val requester = PersonaAICommandRequester(context)
        val parameters = Bundle().apply {
            putParcelable("account_data", userAccount)
            // Mode 0 adds no update_data entry; besides the account, its only payload is the
            // update_remote_snapshot flag.
            putInt("updateMode", 0)
            putString("engineId", EngineType.AI_IMPRESS_ENGINE.engineId)
            putBoolean("update_remote_snapshot", updateRemoteSnapshot)
            putString("request_id", requestID)
        }
        return requester.update(parameters)
    }

    /**
     * 发送印象更新请求（携带时间戳）
     *
     * @param context 上下文
     * @param userAccount 账户数据
     * @param sinceTimestamp 时间戳
     * @param requestID 请求ID
     */
    fun updateSinceTimestamp(
        context: Context,
        userAccount: AccountData,
        sinceTimestamp: Long,
        requestID: String = UUID.randomUUID().toString()
    ): PersonaAICommandRequester.Response {
        val requester = PersonaAICommandRequester(context)
        val parameters = Bundle().apply {
            putParcelable("account_data", userAccount)
            // Mode 4 puts the timestamp in the exposureTime field of UpdateImpressData, in
            // whatever units the caller supplies.
            putParcelable("update_data", UpdateImpressData(exposureTime = sinceTimestamp))
            putInt("updateMode", 4)
            putString("engineId", EngineType.AI_IMPRESS_ENGINE.engineId)
            // When requestID is omitted, the default creates a new random UUID on each call, so
            // separate calls get distinct ids.
            putString("request_id", requestID)
        }
        return requester.update(parameters)
    }
}
