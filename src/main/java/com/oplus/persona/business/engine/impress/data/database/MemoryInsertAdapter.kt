/*
 * Room insert adapter that writes a MemoryEntity into the memories table, replacing any existing
 * row that conflicts on a unique constraint.
 */
package com.oplus.persona.business.engine.impress.data.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class MemoryInsertAdapter : EntityInsertAdapter<MemoryEntity>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `memories` (`id`,`memory_id`,`account_id`,`content`,`primary_category`,`second_category`,`second_categoryEmoji`," +
                "`updateTime`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: MemoryEntity) {
        // Binds are 1-based and follow the column order in createQuery. An id of 0 becomes NULL
        // through nullif, so the stored id is left to the database.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.memoryId.toLong())
        statement.bindText(3, entity.accountId)
        statement.bindText(4, entity.content)
        statement.bindText(5, entity.primaryCategory)
        statement.bindText(6, entity.secondCategory)
        statement.bindText(7, entity.secondCategoryEmoji)
        statement.bindLong(8, entity.updateTime)
        statement.bindText(9, entity.status)
    }
}
