/*
 * Records a caller-supplied memory update time as lastMemoryUpdate. Both creating and updating
 * also stamp lastMemoryAccess with the current system time, so every use counts as an access.
 */
package com.oplus.persona.business.engine.impress.data.repository.strategy

import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity

/**
 * 更新时间策略
 *
 */
class UpdateTimeStrategy(private val updateTime:Long) : BehaviorStrategy {
    override fun createBehavior(accountId: String): UserBehaviorEntity {
        return UserBehaviorEntity(accountId = accountId, lastMemoryAccess = System.currentTimeMillis(), lastMemoryUpdate = updateTime)
    }

    override fun updateBehavior(existing: UserBehaviorEntity): UserBehaviorEntity {
        return existing.copy(lastMemoryAccess = System.currentTimeMillis(), lastMemoryUpdate = updateTime)
    }
}
