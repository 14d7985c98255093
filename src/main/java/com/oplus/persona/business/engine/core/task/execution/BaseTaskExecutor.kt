/*
 * Shared helpers for task executors. markBreakPoint saves a status record for a step into the
 * given store, keyed by the context's task id, and processStep runs one stage processor inside a
 * timing measurement. Subclasses call processStep for each stage and markBreakPoint when a stage's
 * result should be kept.
 */
package com.oplus.persona.business.engine.core.task.execution

import com.oplus.persona.business.engine.PersonaAICommandProvider
import com.oplus.persona.business.engine.core.task.entity.TaskStatusEntity
import com.oplus.persona.business.engine.core.task.processor.IStageProcessor
import com.oplus.persona.business.engine.core.task.processor.TaskStatusStore
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.monitor.MonitorRegistry
import com.oplus.persona.common.monitor.MonitorType
import com.oplus.persona.common.monitor.TimeMonitor

abstract class BaseTaskExecutor<IN, OUT> : TaskExecutor<IN, OUT> {

    internal val tag = "ai.engine.business.${PersonaAICommandProvider::class.java.simpleName}"
    /**
     * A time monitor is fetched or created for each concrete executor class name, so each subclass
     * records its own timings.
     */
    internal val timeMonitor = MonitorRegistry.instance.getOrCreate(MonitorType.TIME_MONITOR, this.javaClass.simpleName) as TimeMonitor

    /**
     * 缓存中间步骤的结果
     */
    suspend fun markBreakPoint(context: TaskExecutionContext, stepId: String, history: TaskStatusStore, data: Any?) {
        PsnLog.instance.debug(tag, "markBreakPoint, stepId is $stepId and data is $data")
        history.saveStatus(
            context.taskId,
            TaskStatusEntity(
                taskId = context.taskId,
                time = System.currentTimeMillis(),
                step = stepId,
                data = data
            )
        )
    }

    /**
     * 单个步骤的执行
     */
    suspend fun processStep(
        step: IStageProcessor<Any, Any>,
        inData: Any,
        context: TaskExecutionContext
    ): Any {
        val monitorKey = "${step.name}步骤耗时"
        return timeMonitor.measure(monitorKey) {
            // A null result from the processor throws here, so processors must return a value.
            step.process(inData, context)!!
        }
    }
}
