/*
 * Wraps MemoryDao for the impress memory screens: suspend calls pass deletes and status updates
 * through to the DAO, and the getters hand back LiveData fed by the DAO's queries. Reading
 * memories for an account also starts a background purge of data from logged-out accounts that
 * have passed the expiry window. That purge runs on the injected dispatcher in a new scope, so it
 * is not tied to the caller's lifetime.
 */
package com.oplus.persona.business.engine.impress.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.oplus.persona.business.engine.impress.data.database.MemoryDao
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.business.engine.impress.data.database.MemoryTagEntity
import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity
import com.oplus.persona.business.engine.impress.data.repository.interfaces.ImpressMemoryDao
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The dispatcher defaults to IO; tests can pass their own to run the purge in a controlled way.
 */
class MemoryQueryRepositoryImpl(
    private val memoryDao: MemoryDao,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ImpressMemoryDao {

    companion object {
        private const val LOG_TAG = "ai.engine.business.impress.MemoryQueryRepositoryImpl"

        // How long we keep the memory data of logged out accounts in the database.
        private const val LOGOUT_EXPIRE_TIME_IN_DAYS: Long = 14
    }

    // Deletes the memory with the given id; if that id does not exist,
    // deletes the first memory whose content matches instead.
    override suspend fun insertMemory(memoryId: Long, content: String): Long? {
        // existsMemoryById returns a count, so zero or less means the id is absent and the content
        // fallback is used.
        val existed = memoryDao.existsMemoryById(memoryId)
        if (existed <= 0) {
            PsnLog.debugLazy(LOG_TAG) {
                "deleteMemoryByIdOrContent: memoryId=$memoryId not found, trying to delete by content"
            }
            // Loads all memories and compares content exactly, so only the first exact match is
            // removed; duplicate contents after it stay.
            val matched = memoryDao.getMemories().firstOrNull { it.content == content }
            return if (matched != null) {
                val targetId = matched.memoryId
                memoryDao.deleteMemoriesByMemoryId(listOf(targetId))
                PsnLog.debugLazy(LOG_TAG) {
                    "deleteMemoryByIdOrContent: deleted by content match, memoryId=$targetId"
                }
                // Returns the id that was actually deleted, which may differ from the memoryId
                // passed in; null means nothing was deleted.
                targetId
            } else {
                PsnLog.warnLazy(LOG_TAG) {
                    "deleteMemoryByIdOrContent: memory not found, memoryId=$memoryId"
                }
                null
            }
        } else {
            memoryDao.deleteMemoriesByMemoryId(listOf(memoryId))
            PsnLog.debugLazy(LOG_TAG) {
                "deleteMemoryByIdOrContent: deleted by memoryId=$memoryId"
            }
            return memoryId
        }
    }

    override suspend fun deleteMemories(tagId: Int, memoryIds: List<Long>) {
        memoryDao.updateTagMemories(tagId, memoryIds)
    }

    override suspend fun deleteMemoriesByMemoryId(memoriesIds: List<Long>) {
        memoryDao.deleteMemoriesByMemoryId(memoriesIds)
    }

    override suspend fun deleteMemoryTagsByTagId(tagsId: List<Int>) {
        memoryDao.deleteMemoryTagsByTagId(tagsId)
    }

    override fun getMemories(accountId: String): LiveData<List<MemoryEntity>> {
        // The MediatorLiveData forwards each list the DAO emits, and it only receives them while
        // it has an active observer.
        val data = MediatorLiveData<List<MemoryEntity>>().apply {
            addSource(memoryDao.getMemories(accountId = accountId)) {
                // setValue is used because addSource callbacks run on the main thread, which
                // keeps the updates in the order they arrive.
                value = it
            }
        }

        // Runs on every call, so each read of an account's memories also starts a cleanup.
        forgetOldAccountDataIfNeed(accountId)

        PsnLog.debugLazy(LOG_TAG) { "getMemories, account is $accountId" }
        return data
    }

    override fun getMemoryTags(accountId: String): LiveData<List<MemoryTagEntity>> {
        val data = MediatorLiveData<List<MemoryTagEntity>>().apply {
            addSource(memoryDao.getMemoryTags(accountId = accountId)) {
                value = it
            }
        }
        PsnLog.debugLazy(LOG_TAG) { "getMemoryTags, account is $accountId" }
        return data
    }

    /**
     * Returned as is with no mediator, so observers see the DAO's LiveData directly, including a
     * null value when there is no behavior row.
     */
    override fun getUserBehavior(accountId: String): LiveData<UserBehaviorEntity?> {
        val data = memoryDao.getUserBehavior(accountId)
        PsnLog.debugLazy(LOG_TAG) { "getUserBehavior" }
        return data
    }

    fun forgetOldAccountDataIfNeed(account: String) {
        // A new scope each call means the launched delete is never cancelled by the caller, and
        // errors are not reported back.
        CoroutineScope(dispatcher).launch {
            // The constant is a Long, so the arithmetic stays in Long: 14 × 24 × 3600 × 1000 =
            // 1,209,600,000 ms, and the cutoff is now minus that, so anything older than 14 days
            // is eligible.
            val expirationTime =
                System.currentTimeMillis() - LOGOUT_EXPIRE_TIME_IN_DAYS * 24 * 3600 * 1000
            PsnLog.debugLazy(LOG_TAG) {
                "forgetOldAccountDataIfNeed accountId is $account, expireTime is $expirationTime"
            }
            memoryDao.deleteOldAccountsWhenExpire(
                accounts = account,
                expirationTime = expirationTime
            )
        }
    }

    /**
     * Changes the status of this user's memories from curStatus to replaceStatus by delegating to
     * the DAO.
     */
    override suspend fun updateMemoryStatusByStatus(
        userId: String,
        curStatus: String,
        replaceStatus: String
    ) {
        memoryDao.updateMemoryStatusByStatus(userId, curStatus, replaceStatus)
    }

}
