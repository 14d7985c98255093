/*
 * Stores an ImpressConfig in the per-account behavior record as a JSON string produced by toJson,
 * either on a fresh record or on a copy of an existing one.
 */
package com.oplus.persona.business.engine.impress.data.repository.strategy

import com.oplus.persona.ability.algorithm.impress.response.data.ImpressConfig
import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity
import com.oplus.persona.common.ext.toJson

/**
 * 印象配置策略
 *
 */
class ConfigStrategy(
    private val config: ImpressConfig
) : BehaviorStrategy {
    override fun createBehavior(accountId: String): UserBehaviorEntity {
        return UserBehaviorEntity(
            accountId = accountId,
            lastMemoryAccess = System.currentTimeMillis(),
            impressConfig = config.toJson()
        )
    }

    override fun updateBehavior(existing: UserBehaviorEntity): UserBehaviorEntity {
        // Only impressConfig changes, and lastMemoryAccess keeps its old value.
        return existing.copy(impressConfig = config.toJson())
    }
}
