/*
 * Builds an AIImpressData snapshot for a user by reading from the memory database. load checks the
 * aggregate's query and account, then walks the requested data kinds: 0 compares the exposure time
 * with the last memory update, 1 collects tag texts and 2 collects memory contents. Each read
 * takes only the first value of a LiveData turned into a flow. The database-backed query
 * repository is created lazily on first use, and save only logs and reports success.
 */
package com.oplus.persona.business.engine.impress.data.repository

import androidx.lifecycle.asFlow
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.impress.data.behavior.ImpressAccessAggregate
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.impress.data.model.AIImpressData
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.flow.firstOrNull

class AIImpressDataRepository : HistoryStore<ImpressAccessAggregate, AIImpressData> {

    companion object {
        private const val TAG = "ai.engine.business.impress.AIImpressDataRepository"

        private fun createMemoryQueryRepository(): MemoryQueryRepositoryImpl {
            return MemoryQueryRepositoryImpl(MemoryDatabase.getInstance(AppContextHolder.application).memoryDao())
        }
    }

    /**
     * Deferred so the database is only opened when a query first needs it. The default lazy mode
     * synchronizes creation.
     */
    private val memoryQueryRepository = lazy {
        createMemoryQueryRepository()
    }

    fun getMemoryQueryRepository(): MemoryQueryRepositoryImpl {
        return memoryQueryRepository.value
    }

    override suspend fun load(aggregate: ImpressAccessAggregate): AIImpressData {
        PsnLog.debugLazy(TAG) {
            "query behavior is ${aggregate.query}"
        }
        // Both the query and the account are required. If either is missing, the result is the
        // empty value with id 0 rather than an exception.
        if (aggregate.query == null) {
            PsnLog.error(TAG, "data of query is not allow to be null")
            return AIImpressData.createEmpty()
        }

        if (aggregate.userAccount == null) {
            PsnLog.error(TAG, "data of query is not allow to be null")
            return AIImpressData.createEmpty()
        }

        // 判断用户是否有新增内容
        var hasNewDataForVisit = true
        val memoryTags = arrayListOf<String>()
        val memories = arrayListOf<String>()
        // Kinds other than 0, 1 and 2 are ignored. A repeated kind runs again and appends its
        // items again, so the lists can hold duplicates.
        for (behavior in aggregate.query!!.queryDataSet) {
            when (behavior) {
                // user behavior: exposure time vs. last memory update
                0 -> {
                    // With no behavior row (a null first value), the flag stays true. For example,
                    // exposure 100 and update 150 gives true, while 150 and 150 gives false.
                    getMemoryQueryRepository().getUserBehavior(aggregate.userAccount!!.userId).asFlow().firstOrNull()?.let {
                        hasNewDataForVisit = it.lastExposureTime < it.lastMemoryUpdate
                        PsnLog.debugLazy(TAG) {
                            "hasNewDataForVisit: $hasNewDataForVisit, lastExposureTime:${it.lastExposureTime} lastMemoryUpdate: ${it.lastMemoryUpdate}"
                        }
                    }
                }
                // memory tags
                1 -> {
                    getMemoryQueryRepository().getMemoryTags(aggregate.userAccount!!.userId).asFlow().firstOrNull()?.let {
                        it.forEach { data ->
                            memoryTags.add(data.tagContent)
                        }
                    }
                }
                // memory contents
                2 -> {
                    getMemoryQueryRepository().getMemories(aggregate.userAccount!!.userId).asFlow().firstOrNull()?.let {
                        it.forEach { data ->
                            memories.add(data.content)
                        }
                    }
                }
            }
        }
        // The id is the current time in milliseconds, and the source list is left empty.
        return AIImpressData(System.currentTimeMillis(), arrayListOf(), memoryTags, memories, hasNewDataForVisit)
    }

    override suspend fun save(aggregate: ImpressAccessAggregate, data: AIImpressData): Boolean {
        PsnLog.debugLazy(TAG) {
            "save is ${aggregate.update}"
        }
        return true
    }
}
