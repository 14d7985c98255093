/*
 * Wipes locally stored memory records through a lazily opened MemoryDao, either every table or
 * only the rows for the given user IDs. It then reads back a count and logs it, so the result of
 * each delete can be checked in the log.
 */
package com.oplus.persona.business.engine.impress.data.repository

import com.oplus.persona.business.clean.task.CleanTask
import com.oplus.persona.business.engine.impress.data.database.MemoryDao
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog

/**
 * *清理印像*数据任务。
 */
class CleanLocalImpressTask : CleanTask {
    /**
     * Opened on first use from the shared app context, so constructing the task touches no
     * database.
     */
    private val memoryDao: MemoryDao by lazy {
        MemoryDatabase.getInstance(AppContextHolder.appContext).memoryDao()
    }

    override val priority: Int = 1

    override val name: String = "CleanLocalImpressTask"

    override suspend fun clean() {
        memoryDao.deleteAllTablesData()
        // Counted after the delete, so a nonzero value in the log shows rows that survived the
        // wipe.
        val memoryCount = memoryDao.getMemoriesCount()
        PsnLog.instance.info(TAG, "cleanAppData: memoryCount = $memoryCount")
    }

    override suspend fun clean(userIds: List<String>) {
        // An empty list skips both the delete and the count query.
        if (userIds.isEmpty()) {
            PsnLog.instance.info(TAG, "cleanAccountData: userIds is empty")
            return
        }
        memoryDao.deleteByUserIds(userIds)
        val count = memoryDao.getMemoriesCountByUserIds(userIds)
        PsnLog.instance.info(TAG, "cleanAccountData: count = $count")
    }

    companion object {
        private const val TAG = "CleanLocalImpressTask"
    }
}
