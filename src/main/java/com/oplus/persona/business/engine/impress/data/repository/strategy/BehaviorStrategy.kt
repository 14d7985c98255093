package com.oplus.persona.business.engine.impress.data.repository.strategy

import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity

/**
 * 添加/更新用户行为策略接口
 *
 */
interface BehaviorStrategy {
    //创建用户行为
    fun createBehavior(accountId: String):UserBehaviorEntity
    //更新用户行为
    fun updateBehavior(existing: UserBehaviorEntity): UserBehaviorEntity
}
