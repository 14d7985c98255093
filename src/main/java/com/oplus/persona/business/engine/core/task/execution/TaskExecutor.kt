/*
 * Runs a task on one input and returns its result or null.
 */
package com.oplus.persona.business.engine.core.task.execution

/**
 * 任务的执行器
 */
interface TaskExecutor<IN, OUT> {

    suspend fun execute(input: IN, context: TaskExecutionContext): OUT?
}
