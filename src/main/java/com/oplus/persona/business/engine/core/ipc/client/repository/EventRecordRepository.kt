/*
 * Saves event values in a key-value store as JSON together with the runtime class name of each
 * value, and rebuilds typed objects from both entries on load. saveValue writes two entries per
 * key: the class name under the key plus "_data_class", and the JSON under the key itself.
 * loadValue needs both entries and returns null when either is missing or the class cannot be
 * resolved or decoded.
 */
package com.oplus.persona.business.engine.core.ipc.client.repository

import com.oplus.persona.ability.dispatcher.multiprocess.event.repository.KeyValueStore as EventRepository
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.JsonUtils
import com.oplus.persona.common.utils.KeyValueStore

class EventRecordRepository : EventRepository {

    companion object {
        private const val TASK_TAG = "EventRecordRepository"
        private const val TASK_STORE_KEY = "PersonaEventStore"
    }

    override fun saveValue(key: String, value: Any?): Boolean {
        val taskEntityClass = value?.let { it::class.java.name }
        PsnLog.instance.debug(TASK_TAG, "save task entity, taskId is $key and data entity classname is $taskEntityClass")
        KeyValueStore.put(TASK_STORE_KEY, "${key}_data_class", taskEntityClass)
        // A null value is stored as null JSON, so a later loadValue for this key returns null at
        // the first check.
        KeyValueStore.put(TASK_STORE_KEY, key, value?.let { JsonUtils.toJson(it) })
        return true
    }

    override fun loadValue(key: String): Any? {
        PsnLog.instance.debug(TASK_TAG, "load task state, taskId is $key")
        val json = KeyValueStore.get(TASK_STORE_KEY, key, null)
        if (json == null) {
            return null
        }
        val state = JsonUtils.getGson().fromJson(json, Any::class.java)

        // 获取指定的类名
        val className = KeyValueStore.get(TASK_STORE_KEY, "${key}_data_class", null)
        if (className.isNullOrBlank()) {
            return null
        }
        // Failures in resolving the class or decoding the data are caught here and logged, and the
        // method then returns null.
        val result = runCatching {
            // 根据类名创建对象实例
            val clazz = Class.forName(className)

            val dataJson = JsonUtils.toJson(state)
            JsonUtils.fromJson(dataJson, clazz)
        }

        val data = result.getOrNull()
        if (data == null) {
            PsnLog.instance.error(TASK_TAG, "Failed to load task state for taskId $key with className $className")
        }

        return data
    }
}
