package com.oplus.persona.business.engine.impress.data.database

import androidx.lifecycle.LiveData
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * MemoryDao on Room 2.7 (what room-compiler would generate for it).
 */
class MemoryDao_Impl(private val db: RoomDatabase) : MemoryDao {
    private val converters = DataListConverters()
    private val memoryInsert = MemoryInsertAdapter()
    private val behaviorInsert = UserBehaviorInsertAdapter()
    private val behaviorUpdate = UserBehaviorUpdateAdapter()
    private val tagInsert = object : EntityInsertAdapter<MemoryTagEntity>() {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `memory_tags` (`id`,`account_id`,`tag_content`,`emoji`,`memories`) VALUES (nullif(?, 0),?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: MemoryTagEntity) {
            statement.bindLong(1, entity.id.toLong())
            statement.bindText(2, entity.accountId)
            statement.bindText(3, entity.tagContent)
            statement.bindText(4, entity.emoji)
            statement.bindText(5, converters.fromLongList(entity.memories))
        }
    }

    private fun SQLiteStatement.bindAll(args: List<Any>) = args.forEachIndexed { i, v ->
        if (v is String) bindText(i + 1, v) else bindLong(i + 1, (v as Number).toLong())
    }

    private fun <T> SQLiteConnection.query(sql: String, args: List<Any>, row: (SQLiteStatement) -> T): List<T> =
        prepare(sql).use { stmt ->
            stmt.bindAll(args)
            buildList { while (stmt.step()) add(row(stmt)) }
        }

    private fun SQLiteConnection.update(sql: String, args: List<Any>) =
        prepare(sql).use { stmt -> stmt.bindAll(args); stmt.step() }

    private suspend fun <T> read(sql: String, args: List<Any> = emptyList(), row: (SQLiteStatement) -> T) =
        performSuspending(db, true, false) { it.query(sql, args, row) }

    private suspend fun write(sql: String, args: List<Any>) {
        performSuspending(db, false, true) { it.update(sql, args) }
    }

    private fun <T> live(table: String, sql: String, args: List<Any>, row: (SQLiteStatement) -> T): LiveData<List<T>> =
        db.invalidationTracker.createLiveData(arrayOf(table), false) { it.query(sql, args, row) }

    private fun marks(n: Int) = List(n) { "?" }.joinToString(",")

    private fun memory(s: SQLiteStatement) = MemoryEntity(
        s.getLong(0).toInt(), s.getLong(1), s.getText(2), s.getText(3), s.getText(4), s.getText(5), s.getText(6),
        s.getLong(7), s.getText(8)
    )

    private fun tag(s: SQLiteStatement) =
        MemoryTagEntity(s.getLong(0).toInt(), s.getText(1), s.getText(2), s.getText(3), converters.toLongList(s.getText(4)))

    private fun behavior(s: SQLiteStatement) = UserBehaviorEntity(
        s.getText(0), s.getLong(1), s.getLong(2), s.getLong(3), s.getText(4), s.getLong(5), s.getText(6),
        s.getText(7), s.getText(8), s.getText(9), s.getLong(10).toInt(), s.getText(11)
    )

    override suspend fun getMemoriesCount(): Int = read("SELECT COUNT(*) FROM memories") { it.getLong(0).toInt() }.first()

    override suspend fun getMemoriesCountByUserIds(userIds: List<String>): Int =
        read("SELECT COUNT(*) FROM memories WHERE account_id IN (${marks(userIds.size)})", userIds) { it.getLong(0).toInt() }.first()

    override suspend fun getMemories(): List<MemoryEntity> = read("SELECT $MEMORY_COLUMNS FROM memories", row = ::memory)

    override fun getMemories(accountId: String): LiveData<List<MemoryEntity>> =
        live("memories", "SELECT $MEMORY_COLUMNS FROM memories WHERE account_id = ?", listOf(accountId), ::memory)

    override fun getMemoryTags(accountId: String): LiveData<List<MemoryTagEntity>> =
        live("memory_tags", "SELECT $TAG_COLUMNS FROM memory_tags WHERE account_id = ?", listOf(accountId), ::tag)

    override fun getUserBehavior(accountId: String): LiveData<UserBehaviorEntity?> =
        db.invalidationTracker.createLiveData(arrayOf("user_behavior"), false) {
            it.query("SELECT $BEHAVIOR_COLUMNS FROM user_behavior WHERE account_id = ?", listOf(accountId), ::behavior).firstOrNull()
        }

    override suspend fun getUserBehaviorEntity(accountId: String): UserBehaviorEntity? =
        read("SELECT $BEHAVIOR_COLUMNS FROM user_behavior WHERE account_id = ?", listOf(accountId), ::behavior).firstOrNull()

    override suspend fun existsMemoryById(memoryId: Long): Int =
        read("SELECT COUNT(*) FROM memories WHERE memory_id = ?", listOf(memoryId)) { it.getLong(0).toInt() }.first()

    override suspend fun getUserIdsByUserBehavior(): List<String> = read("SELECT account_id FROM user_behavior") { it.getText(0) }

    override suspend fun replaceAllMemories(accountId: String, memories: List<MemoryEntity>) {
        performSuspending(db, false, true) {
            it.update("DELETE FROM memories WHERE account_id = ?", listOf(accountId))
            memoryInsert.insert(it, memories)
        }
    }

    override suspend fun replaceAllMemoryTags(accountId: String, tags: List<MemoryTagEntity>) {
        performSuspending(db, false, true) {
            it.update("DELETE FROM memory_tags WHERE account_id = ?", listOf(accountId))
            tagInsert.insert(it, tags)
        }
    }

    override suspend fun insertUserBehavior(entity: UserBehaviorEntity) {
        performSuspending(db, false, true) { behaviorInsert.insert(it, entity) }
    }

    override suspend fun updateUserBehavior(entity: UserBehaviorEntity) {
        performSuspending(db, false, true) { behaviorUpdate.handle(it, entity) }
    }

    override suspend fun deleteMemoriesByMemoryId(memoryIds: List<Long>) =
        write("DELETE FROM memories WHERE memory_id IN (${marks(memoryIds.size)})", memoryIds)

    override suspend fun deleteMemoryTagsByTagId(tagIds: List<Int>) =
        write("DELETE FROM memory_tags WHERE id IN (${marks(tagIds.size)})", tagIds)

    override suspend fun updateTagMemories(tagId: Int, memories: List<Long>) =
        write("UPDATE memory_tags SET memories = ? WHERE id = ?", listOf(converters.fromLongList(memories), tagId))

    override suspend fun updateMemoryStatusByStatus(accountId: String, curStatus: String, newStatus: String) =
        write("UPDATE memories SET status = ? WHERE account_id = ? AND status = ?", listOf(newStatus, accountId, curStatus))

    override suspend fun deleteOldAccountsWhenExpire(accounts: String, expirationTime: Long) =
        write("DELETE FROM user_behavior WHERE account_id != ? AND last_memory_access < ?", listOf(accounts, expirationTime))

    override suspend fun deleteByUserIds(userIds: List<String>) =
        write("DELETE FROM user_behavior WHERE account_id IN (${marks(userIds.size)})", userIds)

    override suspend fun deleteAllTablesData() {
        performSuspending(db, false, true) {
            it.execSQL("DELETE FROM memory_tags")
            it.execSQL("DELETE FROM memories")
            it.execSQL("DELETE FROM user_behavior")
        }
    }

    companion object {
        private const val MEMORY_COLUMNS =
            "id, memory_id, account_id, content, primary_category, second_category, second_categoryEmoji, updateTime, status"
        private const val TAG_COLUMNS = "id, account_id, tag_content, emoji, memories"
        private const val BEHAVIOR_COLUMNS = "account_id, last_memory_access, last_memory_update, last_exposure_time, " +
            "behavior_poll_id, behavior_poll_time, behavior_create_tips_template, behavior_modify_request_id, " +
            "behavior_modify_memory_request, impress_config, code, task_type"

        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
