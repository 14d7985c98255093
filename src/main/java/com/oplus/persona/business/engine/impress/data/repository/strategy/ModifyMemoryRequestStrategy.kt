/*
 * Writes a modify-memory request's id, message and code into the behavior record as one unit, so
 * all three fields are set together whether the record is new or copied.
 */
package com.oplus.persona.business.engine.impress.data.repository.strategy

import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity

/**
 * app修改记忆请求策略
 *
 */
class ModifyMemoryRequestStrategy(private val modifyMemoryRequestId: String, private val modifyMemoryRequestMessage: String, private val code: Int): BehaviorStrategy {
    override fun createBehavior(accountId: String): UserBehaviorEntity {
        return UserBehaviorEntity(accountId = accountId, lastMemoryAccess = System.currentTimeMillis(), modifyMemoryRequestId = modifyMemoryRequestId, modifyMemoryRequestMessage = modifyMemoryRequestMessage, code = code)
    }

    /**
     * The copy keeps the existing lastMemoryAccess and every other field.
     */
    override fun updateBehavior(existing: UserBehaviorEntity): UserBehaviorEntity {
        return existing.copy(modifyMemoryRequestId= modifyMemoryRequestId, modifyMemoryRequestMessage = modifyMemoryRequestMessage, code = code)
    }
}
