/*
 * Room insert adapter that writes a UserBehaviorEntity into user_behavior with INSERT OR REPLACE,
 * so a row clashing on a unique constraint is replaced rather than failing the insert.
 */
package com.oplus.persona.business.engine.impress.data.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class UserBehaviorInsertAdapter : EntityInsertAdapter<UserBehaviorEntity>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `user_behavior` (`account_id`,`last_memory_access`,`last_memory_update`," +
                "`last_exposure_time`,`behavior_poll_id`,`behavior_poll_time`,`behavior_create_tips_template`,`behavior_modify_request_id`," +
                "`behavior_modify_memory_request`,`impress_config`,`code`,`task_type`) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: UserBehaviorEntity) {
        // There are twelve positional binds in the column order of createQuery. Several property
        // names differ from their columns: createTipsTemplate fills behavior_create_tips_template
        // and modifyMemoryRequestMessage fills behavior_modify_memory_request. A new column must
        // therefore be added to both lists at the same position.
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
        // code is widened because SQLite binds integers as 64-bit values.
        statement.bindLong(11, entity.code.toLong())
        statement.bindText(12, entity.taskType)
    }
}
