package com.oplus.persona.business.engine.impress.data.database

import androidx.lifecycle.LiveData

/**
 * Data access of memory_impress.db; MemoryDao_Impl is its Room 2.7 implementation.
 */
interface MemoryDao {
    suspend fun getMemoriesCount(): Int

    suspend fun getMemoriesCountByUserIds(userIds: List<String>): Int

    suspend fun getMemories(): List<MemoryEntity>

    fun getMemories(accountId: String): LiveData<List<MemoryEntity>>

    fun getMemoryTags(accountId: String): LiveData<List<MemoryTagEntity>>

    fun getUserBehavior(accountId: String): LiveData<UserBehaviorEntity?>

    suspend fun getUserBehaviorEntity(accountId: String): UserBehaviorEntity?

    suspend fun existsMemoryById(memoryId: Long): Int

    suspend fun getUserIdsByUserBehavior(): List<String>

    /** Replaces the account's memories in one transaction. */
    suspend fun replaceAllMemories(accountId: String, memories: List<MemoryEntity>)

    suspend fun replaceAllMemoryTags(accountId: String, tags: List<MemoryTagEntity>)

    suspend fun insertUserBehavior(entity: UserBehaviorEntity)

    suspend fun updateUserBehavior(entity: UserBehaviorEntity)

    suspend fun deleteMemoriesByMemoryId(memoryIds: List<Long>)

    suspend fun deleteMemoryTagsByTagId(tagIds: List<Int>)

    /** Sets the memory ids a tag holds. */
    suspend fun updateTagMemories(tagId: Int, memories: List<Long>)

    suspend fun updateMemoryStatusByStatus(accountId: String, curStatus: String, newStatus: String)

    /** Removes accounts other than [accounts] not accessed since [expirationTime]; their rows go by cascade. */
    suspend fun deleteOldAccountsWhenExpire(accounts: String, expirationTime: Long)

    suspend fun deleteByUserIds(userIds: List<String>)

    suspend fun deleteAllTablesData()
}
