/*
 * Declares a suspending store that saves a task's status entity by task id and loads it back
 * later, so status can be restored.
 */
package com.oplus.persona.business.engine.core.task.processor

import com.oplus.persona.business.engine.core.task.entity.TaskStatusEntity

/**
 * @Description     定义了状态从持久化的存储和加载能力，确保状态可恢复
 *
 */
interface TaskStatusStore {
    suspend fun loadStatus(taskId: String): TaskStatusEntity?
    suspend fun saveStatus(taskId: String, status: TaskStatusEntity): Boolean
}
