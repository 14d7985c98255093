/*
 * Room update adapter that rewrites every column of the user_behavior row whose account_id equals
 * the entity's, aborting the statement on a constraint violation. When no row has that account_id,
 * nothing changes.
 */
package com.oplus.persona.business.engine.impress.data.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class UserBehaviorUpdateAdapter : EntityDeleteOrUpdateAdapter<UserBehaviorEntity>() {
    override fun createQuery(): String =
        "UPDATE OR ABORT `user_behavior` SET `account_id` = ?,`last_memory_access` = ?,`last_memory_update` = ?," +
                "`last_exposure_time` = ?,`behavior_poll_id` = ?,`behavior_poll_time` = ?,`behavior_create_tips_template` = ?,`behavior_modify_request_id` = ?," +
                "`behavior_modify_memory_request` = ?,`impress_config` = ?,`code` = ?,`task_type` = ? WHERE `account_id` = ?"

    override fun bind(statement: SQLiteStatement, entity: UserBehaviorEntity) {
        // Positions 1 to 12 follow the SET list, in the same order as the insert adapter's
        // columns.
        statement.bindText(1, entity.accountId)
        statement.bindLong(2, entity.lastMemoryAccess)
        statement.bindLong(3, entity.lastMemoryUpdate)
        statement.bindLong(4, entity.lastExposureTime)
        statement.bindText(5, entity.behaviorPollId)
        statement.bindLong(6, entity.behaviorPollTime)
        statement.bindText(7, entity.createTipsTemplate)
        statement.bindText(8, entity.modifyMemoryRequestId)
        statement.bindText(9, entity.modifyMemoryRequestMessage)
        statement.bindText(10, entity.impressConfig)
        statement.bindLong(11, entity.code.toLong())
        statement.bindText(12, entity.taskType)
        // The thirteenth parameter is the WHERE key, so account_id is bound twice: the row is
        // found by its id and rewritten with that same id.
        statement.bindText(13, entity.accountId)
    }
}
