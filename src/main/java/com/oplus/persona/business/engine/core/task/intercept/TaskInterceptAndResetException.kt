package com.oplus.persona.business.engine.core.task.intercept

/**
 * 对于此异常，等同于 [RuntimeException], 应该直接清除任务状态历史
 */
class TaskInterceptAndResetException : RuntimeException()
