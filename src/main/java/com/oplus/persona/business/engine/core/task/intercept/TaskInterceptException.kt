package com.oplus.persona.business.engine.core.task.intercept

/**
 * 对于此异常，不应该直接清除任务状态历史，应该存在相关外部控制工作
 */
class TaskInterceptException(message: String) : NoClearTaskHistoryException(message)
