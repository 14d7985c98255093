/*
 * Holds per-account behavior state: memory access, update and exposure times, poll data, a pending
 * modify-memory request with its message, config text, a code and a task type. Every field except
 * accountId and lastMemoryAccess has a zero or empty default.
 */
package com.oplus.persona.business.engine.impress.data.database

/**
 * 用户行为数据
 */
data class UserBehaviorEntity(
    val accountId: String,                         // 账号 ID
    val lastMemoryAccess: Long,                    // 最后记忆访问时间
    val lastMemoryUpdate: Long = 0,                // 最后记忆更新时间
    val lastExposureTime: Long = 0,                // 最后曝光时间
    val behaviorPollId: String = "",
    val behaviorPollTime: Long = 0,
    val createTipsTemplate: String = "",
    val modifyMemoryRequestId: String = "",        // 修改记忆请求 ID
    val modifyMemoryRequestMessage: String = "",   // 修改记忆请求消息
    val impressConfig: String = "",                // 印象配置
    val code: Int = 0,
    val taskType: String = ""                      // 任务类型
) {
    // 不输出 accountId 和 createTipsTemplate
    override fun toString(): String {
        // Overrides the generated data-class toString, which would print every property. The
        // labels impress_config and task_type use snake case, unlike the property names, so log
        // searches must use these spellings.
        return "UserBehaviorEntity(lastMemoryAccess=$lastMemoryAccess, lastMemoryUpdate=$lastMemoryUpdate" +
            ", lastExposureTime=$lastExposureTime, behaviorPollId='$behaviorPollId'" +
            ", behaviorPollTime='$behaviorPollTime', modifyMemoryRequestId=$modifyMemoryRequestId" +
            ",modifyMemoryRequest=$modifyMemoryRequestMessage,impress_config='$impressConfig'" +
            ",code='$code',task_type='$taskType')"
    }
}
