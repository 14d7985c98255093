/*
 * Runs a task's processors one after another and passes each stage's output on as the next stage's
 * input. It saves a breakpoint after every enabled stage, and the last stage's output becomes the
 * result.
 */
package com.oplus.persona.business.engine.core.task.execution

import com.oplus.persona.business.engine.core.task.entity.TaskEntity
import com.oplus.persona.business.engine.core.task.processor.IStageProcessor

/**
 * 常规的任务执行器（串行执行）
 */
open class NormalTaskExecutor<IN, OUT>(
    private val configure: TaskEntity<IN, OUT>
) : BaseTaskExecutor<IN, OUT>() {

    override suspend fun execute(input: IN, context: TaskExecutionContext): OUT? {
        // A null input is replaced by a plain Any object; with no processors, that object is
        // returned, cast to OUT.
        configure.processors.fold(input ?: Any()) { result, step ->
            val inputData = result
            val process = step as IStageProcessor<Any, Any>
            /** 1、执行 **/
            val stepResult = processStep(process, inputData, context)

            /** 2、如果是关键步骤, 缓存中间结果 **/
            if (step.isEnabled) {
                markBreakPoint(context, step.name, configure.history, stepResult)
            }

            /** 3、返回结果 **/
            return@fold stepResult
        }.let {
            return it as OUT?
        }
    }

}
