/*
 * Puts the given tips template string into the behavior record, either by building a new record
 * stamped with the current time or by copying an existing one.
 */
package com.oplus.persona.business.engine.impress.data.repository.strategy

import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity

/**
 * 创建提示模板策略
 *
 */
class CreateTipsStrategy(private val createTipsTemplate:String): BehaviorStrategy {
    override fun createBehavior(accountId: String): UserBehaviorEntity {
        return UserBehaviorEntity(accountId = accountId, lastMemoryAccess = System.currentTimeMillis(), createTipsTemplate = createTipsTemplate)
    }

    override fun updateBehavior(existing: UserBehaviorEntity): UserBehaviorEntity {
        // The access time is left as it was.
        return existing.copy(createTipsTemplate = createTipsTemplate)
    }
}
