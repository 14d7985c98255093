/*
 * Persists task status entities as JSON in the "TaskStatusHistory" key-value table, with the
 * runtime class name of the entity's data kept under a separate key, so that loading can rebuild
 * the data with its concrete type. Each save also forwards a has-data flag for the task id to an
 * injected HistoryStore, which other components can query to decide whether a task has history to
 * recover. Loading parses the entity, then, only when data is present, reads the class name and
 * converts the data into that class.
 */
package com.oplus.persona.business.engine.core.data.repository

import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.core.task.entity.TaskStatusEntity
import com.oplus.persona.business.engine.core.task.processor.TaskStatusStore
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.JsonUtils
import com.oplus.persona.common.utils.KeyValueStore

class TaskHistoryRepository : TaskStatusStore {
    companion object {
        private const val TAG = "TaskStatusRepository"

        private const val HISTORY_TABLE = "TaskStatusHistory"

        /**
         * The mmkv is for storing persona business data
         */
        private const val BUSINESS_MMKV_ACCOUNT = "persona_business"
    }

    // Injected store; falls back to an empty lazy when nothing is registered
    private val store: HistoryStore<String, Boolean>? by run {
        // The lookup key pairs the interface with the "persona_business" qualifier, so it only
        // matches a store registered under that same pair.
        val key = HistoryStore::class to BUSINESS_MMKV_ACCOUNT
        if (Injector.lazyInstances[key] == null) {
            Injector.reportError("the class of [${HistoryStore::class.simpleName}] are not injected")
            // Fallback whose value is always null, so store?.save in exportHistoryState does
            // nothing when no store is injected.
            object : Lazy<HistoryStore<String, Boolean>?> {
                override val value: HistoryStore<String, Boolean>?
                    get() = null

                override fun isInitialized(): Boolean = false
            }
        } else {
            @Suppress("UNCHECKED_CAST")
            Injector.lazyInstances[key] as Lazy<HistoryStore<String, Boolean>?>
        }
    }

    override suspend fun saveStatus(
        taskId: String,
        entity: TaskStatusEntity
    ): Boolean {
        val dataTypeName = entity.data?.javaClass?.name
        PsnLog.debug(
            TAG, "save task entity, taskId is $taskId and data entity classname is $dataTypeName"
        )
        // The class name goes under "<taskId>_entity_data"; for task "t1" that is
        // "t1_entity_data", beside the entity JSON stored under "t1".
        KeyValueStore.put(HISTORY_TABLE, "${taskId}_entity_data", dataTypeName)
        KeyValueStore.put(HISTORY_TABLE, taskId, JsonUtils.toJson(entity))
        // The flag is true only when the entity carries data, so a status saved without data
        // reports no history to recover.
        exportHistoryState(taskId, entity.data != null)
        // Always true; the result of the history-flag save is not checked.
        return true
    }

    override suspend fun loadStatus(
        taskId: String
    ): TaskStatusEntity? {
        PsnLog.debug(TAG, "load task state, taskId is $taskId")
        // Returns null when the entity, or for data the class name, was never saved.
        val historyEntityStr = KeyValueStore[HISTORY_TABLE, taskId, null] ?: return null
        val historyEntity = JsonUtils.getGson().fromJson(
            historyEntityStr, TaskStatusEntity::class.java
        )
        // An entity without data is returned as-is, without needing the class-name key.
        val entityData = historyEntity.data ?: return TaskStatusEntity(historyEntity.taskId, historyEntity.time, historyEntity.step, null)
        val entityDataClassname =
            KeyValueStore[HISTORY_TABLE, "${taskId}_entity_data", null] ?: return null
        // Throws ClassNotFoundException if the stored name no longer resolves to a loadable class.
        val dataKlass = Class.forName(entityDataClassname)
        // The data is serialized again and parsed into the recorded class, so the returned entity
        // carries that class instead of what the first untyped parse produced.
        val dataJson = JsonUtils.toJson(entityData)
        val typedData = JsonUtils.fromJson(dataJson, dataKlass)
        return TaskStatusEntity(historyEntity.taskId, historyEntity.time, historyEntity.step, typedData)
    }
    
    suspend fun exportHistoryState(taskId: String, hasHistoryData: Boolean) {
        PsnLog.debug(TAG, "exportHistoryDataState hasHistoryData: $hasHistoryData")
        // Skipped when no store was injected; the Boolean returned by save is discarded.
        store?.save(taskId, hasHistoryData)
    }
}
