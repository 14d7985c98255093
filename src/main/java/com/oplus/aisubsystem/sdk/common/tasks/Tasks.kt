/*
 * Runs a supplier asynchronously on the coroutine scope from TaskExecutors.getInstance() and
 * returns its Task without waiting for the result.
 */
package com.oplus.aisubsystem.sdk.common.tasks

import com.oplus.aisubsystem.sdk.common.tasks.impl.CompletableFutureTasks
import java.util.function.Supplier

object Tasks {
    @JvmStatic
    fun <TResult> runAsync(supplier: Supplier<TResult>): Task<TResult> {
        val coroutine = TaskExecutors.getInstance().getCoroutineScope()
        return CompletableFutureTasks.execute(coroutine, supplier)
    }
}
