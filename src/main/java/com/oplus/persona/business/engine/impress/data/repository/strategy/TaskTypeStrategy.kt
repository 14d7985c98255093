/*
 * Sets the task type string on the behavior record, either by building a new record stamped with
 * the current time or by copying an existing one with only taskType replaced.
 */
package com.oplus.persona.business.engine.impress.data.repository.strategy

import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity

/**
 * 任务类型策略
 *
 */
class TaskTypeStrategy(private val taskType: String): BehaviorStrategy {
    override fun createBehavior(accountId: String): UserBehaviorEntity {
        return UserBehaviorEntity(accountId = accountId, lastMemoryAccess = System.currentTimeMillis(), taskType = taskType)
    }

    override fun updateBehavior(existing: UserBehaviorEntity): UserBehaviorEntity {
        return existing.copy(taskType = taskType)
    }
}
