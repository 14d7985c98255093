/*
 * Saves a polling task id and its polling time together in the behavior record; a new record also
 * gets the current time as lastMemoryAccess.
 */
package com.oplus.persona.business.engine.impress.data.repository.strategy

import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity

/**
 * 轮询更新任务策略
 *
 */
class PollingStrategy(private val pollId:String, private val pollingTime:Long): BehaviorStrategy{
    override fun createBehavior(accountId: String): UserBehaviorEntity {
        return UserBehaviorEntity(accountId = accountId, lastMemoryAccess = System.currentTimeMillis(), behaviorPollId = pollId, behaviorPollTime = pollingTime)
    }

    /**
     * Updating leaves lastMemoryAccess unchanged.
     */
    override fun updateBehavior(existing: UserBehaviorEntity): UserBehaviorEntity {
        return existing.copy(behaviorPollId = pollId, behaviorPollTime = pollingTime)
    }
}
