/*
 * Holds one snapshot of a task's progress: its id, a timestamp, a step label and optional data.
 * createFinished builds a record with the finish step, the current time and no data.
 */
package com.oplus.persona.business.engine.core.task.entity

/** 任务存储实体 */
data class TaskStatusEntity(
    /** 任务id */
    val taskId: String,
    /** 记录时间**/
    val time: Long,
    /** 任务步骤**/
    val step: String = TaskStatusEntity.TASK_STEP_START,
    /** 存储实体**/
    val data: Any?,
) {

    companion object {
        /** 任务开始 */
        const val TASK_STEP_START = "start"
        /** 任务执行中 */
        const val TASK_STEP_EXECUTING = "executing"
        /** 任务完成 */
        const val TASK_STEP_FINISH = "finish"

        fun createFinished(id: String): TaskStatusEntity {
            return TaskStatusEntity(
                taskId = id,
                time = System.currentTimeMillis(),
                step = TASK_STEP_FINISH,
                data = null
            )
        }
    }
}
