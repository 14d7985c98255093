package com.oplus.persona.business.engine.core.task.processor

import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext

/**
 * @Description     TaskProcessor 数据处理器，实现为可插拔
 *
 */

interface TaskProcessor<IN, OUT> {
    /**
     * 处理器名称
     */
    val name: String

    /**
     * 是否启用
     */
    val isEnabled: Boolean

    /**
     * 处理数据
     * @param input 输入数据
     * @param context 任务执行上下文
     */
    suspend fun process(input: IN, context: TaskExecutionContext): OUT?
}

/** The processor under the name the task entity and executors use. */
typealias IStageProcessor<IN, OUT> = TaskProcessor<IN, OUT>
