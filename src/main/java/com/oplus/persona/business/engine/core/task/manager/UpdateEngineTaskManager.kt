/*
 * Runs one configured update task. execute builds a TaskExecutionContext stamped with the current
 * time and passes it to processTask. On the task's scheduler, processTask loads the saved status
 * for the task id and uses it to choose between the recovery executor and the normal executor.
 * After the chosen executor returns normally, processTask records a finished status. Any exception
 * is logged and returned as a failed Result.
 */
package com.oplus.persona.business.engine.core.task.manager

import com.oplus.persona.business.engine.core.task.entity.TaskEntity
import com.oplus.persona.business.engine.core.task.entity.TaskStatusEntity
import com.oplus.persona.business.engine.core.task.execution.NormalTaskExecutor
import com.oplus.persona.business.engine.core.task.execution.RecoveryTaskExecutor
import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.execution.TaskExecutor
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * 更新引擎的任务管理
 *
 * @param taskConfig 任务配置
 */
class UpdateEngineTaskManager<IN : Any, OUT : Any>(
    private val taskConfig: TaskEntity<IN, OUT>
) {

    companion object {
        private const val TAG = "ai.engine.business.UpdateEngineTaskManager"
    }

    private fun selectExecutor(
        config: TaskEntity<IN, OUT>,
        statusEntity: TaskStatusEntity?,
    ): TaskExecutor<IN, OUT> {
        // Recovery needs a stored status that still holds data and is within the expiry window; a
        // missing or stale status falls back to a normal run.
        return if (statusEntity != null && isRecoverable(config, statusEntity)) {
            RecoveryTaskExecutor(config = config, historyStatus = statusEntity)
        } else {
            NormalTaskExecutor(configure = config)
        }
    }

    /**
     * Example: with timeHistoryExpire at 60000 ms, a status with data saved 30000 ms ago is
     * recoverable and one saved 90000 ms ago is not. Because abs is used, a status time up to
     * 60000 ms in the future also passes.
     */
    private fun isRecoverable(
        config: TaskEntity<IN, OUT>,
        statusEntity: TaskStatusEntity
    ): Boolean {
        // 使用系统时间判断历史状态是否已过期
        return statusEntity.data != null &&
                abs(
                    System.currentTimeMillis() - statusEntity.time
                ) <= config.timeHistoryExpire
    }

    suspend fun execute(businessParam: IN): Result<OUT?> {
        // runCatching also captures CancellationException, so a cancelled run comes back as a
        // failed Result instead of propagating the cancellation.
        val result = kotlin.runCatching {
            PsnLog.d(TAG, "execute, task id is ${taskConfig.taskId}")

            // The dispatcher here comes from the same scheduler that processTask switches to. The
            // time is read separately from the clock reading in isRecoverable.
            val taskExecutionContext =
                TaskExecutionContext(
                    appContext = AppContextHolder.appContext,
                    taskId = taskConfig.taskId,
                    time = System.currentTimeMillis(),
                    dispatcher = taskConfig.scheduler.getCoroutineContext()
                )
            processTask(
                config = taskConfig,
                input = businessParam,
                taskExecutionContext = taskExecutionContext
            )
        }

        // Logs the exception message when there is one; otherwise it logs the throwable's string
        // and then its stack frames, one per line.
        result.exceptionOrNull()?.let { throwable ->
            PsnLog.e(TAG, throwable.message?.let { "execute intercept: $it" } ?: "execute intercept: $throwable\n${throwable.stackTrace.joinToString("\n")}", throwable)
        }

        return result
    }

    /**
     * 执行和过程
     * @param config 任务配置
     * @param input 输入
     * @param taskExecutionContext 执行上下文
     */
    suspend fun processTask(
        config: TaskEntity<IN, OUT>,
        input: IN,
        taskExecutionContext: TaskExecutionContext
    ): OUT? {
        return withContext(config.scheduler.getCoroutineContext()) {
            val statusEntity = config.history.loadStatus(taskId = taskExecutionContext.taskId)
            val executor = selectExecutor(
                config,
                statusEntity
            )
            val result = executor.execute(input, taskExecutionContext)
            PsnLog.d(TAG, "processTask and executor is ${executor.javaClass.simpleName}")
            // Reached only when execute returns normally. A thrown exception skips this save, so a
            // finished status is written only after a successful run.
            config.history.saveStatus(
                taskExecutionContext.taskId,
                TaskStatusEntity.createFinished(taskExecutionContext.taskId)
            )
            result
        }
    }
}
