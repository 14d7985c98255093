package com.oplus.persona.business.engine.core.task.execution

import com.oplus.persona.business.engine.core.task.entity.TaskEntity
import com.oplus.persona.business.engine.core.task.entity.TaskStatusEntity

/**
 * Resumes a task from its stored status: the steps up to the stored one are skipped and the
 * stored data is the next step's input. A step name not found runs the task from the start.
 */
class RecoveryTaskExecutor<IN, OUT>(
    private val config: TaskEntity<IN, OUT>,
    private val historyStatus: TaskStatusEntity
) : BaseTaskExecutor<IN, OUT>() {

    override suspend fun execute(input: IN, context: TaskExecutionContext): OUT? {
        val done = config.processors.indexOfFirst { it.name == historyStatus.step }
        val seed = if (done >= 0) historyStatus.data else input
        @Suppress("UNCHECKED_CAST")
        return config.processors.drop(done + 1).fold(seed ?: Any()) { result, step ->
            val stepResult = processStep(step as IStageProcessorAny, result, context)
            if (step.isEnabled) markBreakPoint(context, step.name, config.history, stepResult)
            stepResult
        } as OUT?
    }
}

private typealias IStageProcessorAny = com.oplus.persona.business.engine.core.task.processor.IStageProcessor<Any, Any>
