/*
 * Runs a query by switching to the scheduler's coroutine context, which defaults to the shared IO
 * provider, and loading the stored output for the input from the history store.
 */
package com.oplus.persona.business.engine.core.task.manager

import com.oplus.persona.ability.dispatcher.scheduler.CoroutineContextProvider
import com.oplus.persona.ability.dispatcher.scheduler.IoDispatcherProvider
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import kotlinx.coroutines.withContext

/**
 * 查询引擎的任务管理
 */
class QueryEngineTaskManager<IN : Any, OUT : Any>(
    private val repository: HistoryStore<IN, OUT>,
    private val scheduler: CoroutineContextProvider = IoDispatcherProvider.getInstance()
) {
    suspend fun execute(
        businessParam: IN
    ): Result<OUT> = withContext(scheduler.getCoroutineContext()) {
        // An exception thrown by load is not caught here and propagates to the caller instead of
        // becoming a failed Result.
        Result.success(repository.load(businessParam))
    }
}
