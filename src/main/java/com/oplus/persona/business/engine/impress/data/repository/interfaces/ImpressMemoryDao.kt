/*
 * Declares the storage contract for memories, memory tags and per-account user behavior. Reads
 * keyed by account id return LiveData, so observers receive later changes, while inserts, deletes
 * and status updates are suspend functions that must be called from inside a coroutine.
 */
package com.oplus.persona.business.engine.impress.data.repository.interfaces

import androidx.lifecycle.LiveData
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.business.engine.impress.data.database.MemoryTagEntity
import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity

interface ImpressMemoryDao {
    suspend fun insertMemory(memoryId: Long, content: String): Long?

    fun getMemories(accountId: String): LiveData<List<MemoryEntity>>

    fun getMemoryTags(accountId: String): LiveData<List<MemoryTagEntity>>

    suspend fun deleteMemoryTagsByTagId(tagsId: List<Int>)

    suspend fun deleteMemoriesByMemoryId(memoriesIds: List<Long>)

    suspend fun deleteMemories(tagId: Int, memoryIds: List<Long>)

    fun getUserBehavior(accountId: String): LiveData<UserBehaviorEntity?>

    suspend fun updateMemoryStatusByStatus(userId: String, curStatus: String, replaceStatus: String)
}
