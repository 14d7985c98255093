package com.oplus.persona

import androidx.room.Room
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoryDaoTest {

    @Test
    fun storedMemoriesAreReadBackReplacedAndRemovedWithTheirAccount() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MemoryDatabase::class.java).build()
        val dao = db.memoryDao()
        dao.insertUserBehavior(UserBehaviorEntity(accountId = "u1", lastMemoryAccess = 1L))
        dao.replaceAllMemories("u1", listOf(memory(11L, "likes tea"), memory(12L, "runs daily")))
        assertEquals(listOf("likes tea", "runs daily"), dao.getMemories().map { it.content })

        dao.replaceAllMemories("u1", listOf(memory(13L, "reads novels")))
        assertEquals(listOf(13L), dao.getMemories().map { it.memoryId })

        // memories reference user_behavior ON DELETE CASCADE
        dao.deleteByUserIds(listOf("u1"))
        assertEquals(0, dao.getMemoriesCount())
        db.close()
    }

    private fun memory(id: Long, content: String) =
        MemoryEntity(memoryId = id, accountId = "u1", content = content, primaryCategory = "life",
            secondCategory = "", secondCategoryEmoji = "", updateTime = id)
}
