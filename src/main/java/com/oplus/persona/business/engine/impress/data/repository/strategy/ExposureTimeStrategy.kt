/*
 * Records an exposure time in the behavior record; the exposure time comes from the caller, while
 * lastMemoryAccess is always read from the system clock.
 */
package com.oplus.persona.business.engine.impress.data.repository.strategy

import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity

/**
 * 画像使用时间策略
 *
 */
class ExposureTimeStrategy(private val exposureTime:Long): BehaviorStrategy {
    override fun createBehavior(accountId: String): UserBehaviorEntity {
        return UserBehaviorEntity(accountId = accountId, lastMemoryAccess = System.currentTimeMillis(), lastExposureTime = exposureTime)
    }

    /**
     * An update also refreshes lastMemoryAccess, which ConfigStrategy and PollingStrategy leave
     * unchanged.
     */
    override fun updateBehavior(existing: UserBehaviorEntity): UserBehaviorEntity {
        return existing.copy(lastMemoryAccess = System.currentTimeMillis(), lastExposureTime = exposureTime)
    }
}
