/*
 * Holds the outcome of one algorithm call for a user: polling id and times, recognized memory
 * tags, fetched memories, template text, modify-request id and message, config, an integer result
 * code (default 0) and the task type. Every field but userId is optional and defaults to null. The
 * mutable input field points back to the RequestTransferData that produced the call. Equality,
 * hashing and logging are written by hand, and equality and hashing cover every constructor
 * property, input included.
 */
package com.oplus.persona.business.engine.impress.data.behavior.transfer

import com.oplus.persona.ability.algorithm.impress.response.data.ImpressConfig
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.business.engine.impress.data.database.MemoryTagEntity

/**
 * 算法处理结果的数据结构
 */
class RequestResultData(
    /**
     * 用户ID
     */
    val userId: String,

    /**
     * 轮询ID
     */
    val pollingId: String? = null,

    /**
     * 轮询时间
     */
    val pollingTime: Long? = null,

    /**
     * 曝光时间
     */
    val exposureTime: Long? = null,

    /**
     * 识别到的印象标签
     */
    val memoryTags: List<MemoryTagEntity>? = null,

    /**
     * 取到的记忆
     */
    val memories: List<MemoryEntity>? = null,

    /**
     * 更新文案
     */
    val impressionTemplate: String? = null,

    /**
     * 修改请求ID
     */
    val modifyMemoryRequestId: String? = null,

    /**
     * 修改请求消息
     */
    val modifyMemoryRequestMessage: String? = null,

    /**
     * 配置
     */
    val config: ImpressConfig? = null,

    /**
     * 调用结果
     */
    val code: Int = 0,

    /**
     * 中转数据
     */
    var input: RequestTransferData? = null,

    /**
     * 记忆操作类型
     */
    val taskType: String? = null

) {

    /**
     * Two results are equal only when all thirteen properties match, checked in constructor order.
     * Lists are compared element by element through their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequestResultData) return false

        if (userId != other.userId) return false
        if (pollingId != other.pollingId) return false
        if (pollingTime != other.pollingTime) return false
        if (exposureTime != other.exposureTime) return false
        if (memoryTags != other.memoryTags) return false
        if (memories != other.memories) return false
        if (impressionTemplate != other.impressionTemplate) return false
        if (modifyMemoryRequestId != other.modifyMemoryRequestId) return false
        if (modifyMemoryRequestMessage != other.modifyMemoryRequestMessage) return false
        if (config != other.config) return false
        if (code != other.code) return false
        // input is compared with RequestTransferData's generated data-class equals, so results
        // match only if their transfer data match field by field, userToken and updateData
        // included.
        if (input != other.input) return false
        if (taskType != other.taskType) return false
        return true
    }

    /**
     * Folds the properties in the same order as equals with a multiplier of 31, a null counting as
     * 0, so equal results hash equally. Because input is a var, assigning it changes the hash of a
     * result already held in a hash-based set or map.
     */
    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + (pollingId?.hashCode() ?: 0)
        result = 31 * result + (pollingTime?.hashCode() ?: 0)
        result = 31 * result + (exposureTime?.hashCode() ?: 0)
        result = 31 * result + (memoryTags?.hashCode() ?: 0)
        result = 31 * result + (memories?.hashCode() ?: 0)
        result = 31 * result + (impressionTemplate?.hashCode() ?: 0)
        result = 31 * result + (modifyMemoryRequestId?.hashCode() ?: 0)
        result = 31 * result + (modifyMemoryRequestMessage?.hashCode() ?: 0)
        result = 31 * result + (config?.hashCode() ?: 0)
        result = 31 * result + code.hashCode()
        result = 31 * result + (input?.hashCode() ?: 0)
        result = 31 * result + (taskType?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists appear only as sizes, with null shown as 0, and input is left out, so no transfer data
     * or user token reaches this text.
     */
    override fun toString(): String {
        return "RequestResultData(uId='$userId', pollingId='$pollingId', pollingTime=$pollingTime, exposureTime=$exposureTime, " +
            "memoryTags size is ${memoryTags?.size ?: 0}, memories size is ${memories?.size ?: 0}, " +
            "impressionTemplate=$impressionTemplate, modifyMemoryRequestId=$modifyMemoryRequestId, " +
            "modifyMemoryRequestMessage=$modifyMemoryRequestMessage),  " +
            "config = $config, code = $code, taskType = $taskType"
    }
}
