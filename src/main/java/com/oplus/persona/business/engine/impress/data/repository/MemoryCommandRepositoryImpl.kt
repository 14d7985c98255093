/*
 * Applies write-side changes for one target package: memory and tag lists go straight to
 * MemoryDao, and optional behavior fields become a list of BehaviorStrategy objects.
 * updateUserBehavior builds that list in a fixed order (update time, exposure, tips, polling,
 * modify request, config, task type), skipping each null input, then passes it to
 * updateUserBehaviorBatch. The batch step reads the package's stored behavior row once. If the row
 * exists, it folds every strategy over it and updates; otherwise the first strategy creates a new
 * row, the rest are folded over it, and it is inserted.
 */
package com.oplus.persona.business.engine.impress.data.repository

import com.oplus.persona.ability.algorithm.impress.response.data.ImpressConfig
import com.oplus.persona.business.engine.impress.data.database.MemoryDao
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.business.engine.impress.data.database.MemoryTagEntity
import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity
import com.oplus.persona.business.engine.impress.data.repository.strategy.BehaviorStrategy
import com.oplus.persona.business.engine.impress.data.repository.strategy.ConfigStrategy
import com.oplus.persona.business.engine.impress.data.repository.strategy.CreateTipsStrategy
import com.oplus.persona.business.engine.impress.data.repository.strategy.ExposureTimeStrategy
import com.oplus.persona.business.engine.impress.data.repository.strategy.ModifyMemoryRequestStrategy
import com.oplus.persona.business.engine.impress.data.repository.strategy.PollingStrategy
import com.oplus.persona.business.engine.impress.data.repository.strategy.TaskTypeStrategy
import com.oplus.persona.business.engine.impress.data.repository.strategy.UpdateTimeStrategy
import com.oplus.persona.common.log.PsnLog

/**
 * 命令仓库实现：仅负责写行为与数据库写操作
 */
internal class MemoryCommandRepositoryImpl(private val memoryDao: MemoryDao) {
    private companion object {
        const val TAG = "ai.engine.business.impress.MemoryCommandRepositoryImpl"
    }

    /**
     * The DAO does the replacement; this method only logs the incoming size first.
     */
    suspend fun replaceAllMemories(targetPackage: String, memories: List<MemoryEntity>) {
        PsnLog.d(TAG) { "replaceAllMemory new memories size:${memories.size}" }
        memoryDao.replaceAllMemories(targetPackage, memories)
    }

    suspend fun replaceAllMemoryTags(targetPackage: String, tags: List<MemoryTagEntity>) {
        PsnLog.d(TAG) { "newTags size: ${tags.size}" }
        memoryDao.replaceAllMemoryTags(targetPackage, tags)
    }

    suspend fun updateUserBehavior(
        targetPackage: String,
        memories: List<MemoryEntity>?,
        exposureTime: Long?,
        createTips: String?,
        pollId: String?,
        pollingTime: Long?,
        modifyMemoryRequestMessage: String?,
        modifyMemoryRequestId: String?,
        config: ImpressConfig?,
        code: Int,
        taskType: String?
    ) {
        val strategies = mutableListOf<BehaviorStrategy>()

        memories?.let {
            // 计算更新时间：空列表或取最新时间（若新列表更新时间较小且当前已有数据，则使用当前时间）
            var newUpdateTime = 0L
            // Example: 5 stored rows, a new list of 3 with max updateTime 100, and a stored
            // lastMemoryUpdate of 120. Since 5 > 3 and 100 <= 120, the current clock time is used
            // instead of 100.
            val currentCount = memoryDao.getMemoriesCount()
            PsnLog.d(TAG) { "updateUserBehavior memories size: ${it.size} currentCount : $currentCount" }
            // An empty list records a time only when rows already exist; otherwise the time stays
            // 0 and no UpdateTimeStrategy is added.
            if (it.isEmpty()) {
                if (currentCount > 0) {
                    newUpdateTime = System.currentTimeMillis()
                }
            } else {
                newUpdateTime = it.maxOf { memory: MemoryEntity -> memory.updateTime }
                val userBehavior = memoryDao.getUserBehaviorEntity(targetPackage)
                if (currentCount > it.size) {
                    if (userBehavior != null && newUpdateTime <= userBehavior.lastMemoryUpdate) {
                        val currentTimeMillis = System.currentTimeMillis()
                        PsnLog.d(TAG) { "updateUserBehavior  $newUpdateTime <= ${userBehavior.lastMemoryUpdate} newValue ：$currentTimeMillis" }
                        newUpdateTime = currentTimeMillis
                    }
                } else if (userBehavior != null && newUpdateTime < userBehavior.lastMemoryUpdate) {
                    newUpdateTime = 0L
                }
            }
            if (newUpdateTime > 0L) {
                strategies.add(UpdateTimeStrategy(newUpdateTime))
            }
        }

        exposureTime?.let {
            strategies.add(ExposureTimeStrategy(it))
        }

        createTips?.let {
            strategies.add(CreateTipsStrategy(it))
        }

        pollId?.let {
            // A poll id without a time is stored with polling time 0.
            strategies.add(PollingStrategy(it, pollingTime ?: 0L))
        }

        modifyMemoryRequestId?.let {
            strategies.add(ModifyMemoryRequestStrategy(it, modifyMemoryRequestMessage ?: "", code))
        }

        config?.let {
            strategies.add(ConfigStrategy(it))
        }

        taskType?.let {
            strategies.add(TaskTypeStrategy(it))
        }

        // Returning here skips the behavior row lookup when nothing would change.
        if (strategies.isEmpty()) {
            return
        }
        updateUserBehaviorBatch(targetPackage, strategies)
    }

    /**
     * 批量更新用户行为（优化：只需要一次数据库查询和一次数据库更新）
     * @param targetPackage 目标包名
     * @param strategies 策略列表
     */
    private suspend fun updateUserBehaviorBatch(targetPackage: String, strategies: List<BehaviorStrategy>) {
        // This guard also keeps strategies.first() below from throwing on an empty list.
        if (strategies.isEmpty()) return
        PsnLog.d(TAG) { "updateUserBehaviorBatch: strategies count=${strategies.size}" }
        val existingEntity = memoryDao.getUserBehaviorEntity(targetPackage)

        // Strategies run in list order, each receiving the entity returned by the previous one, so
        // later strategies see earlier changes.
        if (existingEntity != null) {
            // 应用所有策略到现有实体
            val updatedEntity = strategies.fold(existingEntity) { entity, strategy ->
                strategy.updateBehavior(entity)
            }
            PsnLog.d(TAG) { "update existing UserBehavior batch: existingEntity: $existingEntity   updatedEntity:$updatedEntity" }
            memoryDao.updateUserBehavior(updatedEntity)
        } else {
            // 应用所有策略到新实体：第一个策略创建基础实体，后续策略在此实体上应用
            val baseEntity = strategies.first().createBehavior(targetPackage)
            // drop(1) keeps the first strategy from being applied twice, since its values are
            // already in the entity it created.
            val updatedEntity = strategies.drop(1).fold(baseEntity) { entity, strategy ->
                strategy.updateBehavior(entity)
            }
            PsnLog.d(TAG) { "insert new UserBehavior batch: $updatedEntity" }
            memoryDao.insertUserBehavior(updatedEntity)
        }
    }
}
