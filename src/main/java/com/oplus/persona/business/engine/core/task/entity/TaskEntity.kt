package com.oplus.persona.business.engine.core.task.entity

import com.oplus.persona.ability.dispatcher.scheduler.CoroutineContextProvider
import com.oplus.persona.business.engine.core.task.intercept.DefaultTaskInterceptor
import com.oplus.persona.business.engine.core.task.intercept.TaskInterceptor
import com.oplus.persona.business.engine.core.task.processor.IStageProcessor
import com.oplus.persona.business.engine.core.task.processor.TaskStatusStore

/**
 * 任务实体
 */
data class TaskEntity<IN, OUT>(
    /** 任务id **/
    var taskId: String,
    /** 任务的中间结果记录 **/
    val history: TaskStatusStore,
    /** 任务的调度器 **/
    val scheduler: CoroutineContextProvider,
    /** 任务的处理器 **/
    val processors: List<IStageProcessor<*, *>>,
    /** 任务执行拦截器 **/
    val intercept: TaskInterceptor<*> = DefaultTaskInterceptor<OUT>(),
    /** 中间结果保存时间（默认24小时） **/
    val timeHistoryExpire: Long = 1000 * 60 * 60 * 24
)
