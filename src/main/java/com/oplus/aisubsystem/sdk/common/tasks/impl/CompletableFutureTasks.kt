/*
 * Runs a Supplier in a launched coroutine and reports its outcome through a TaskCompletionSource,
 * whose task is returned without waiting for the supplier.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import com.oplus.aisubsystem.sdk.common.tasks.Task
import com.oplus.aisubsystem.sdk.common.tasks.TaskCompletionSource
import java.util.function.Supplier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object CompletableFutureTasks {

    fun <TResult> execute(coroutine: CoroutineScope, supplier: Supplier<TResult>): Task<TResult> {
        val tcs = TaskCompletionSource<TResult>()
        // Records a thrown Exception on the task through setException; a Throwable that is not an
        // Exception is not stored.
        val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                if (exception is Exception) tcs.setException(exception)
            }
        }
        // A non-null value completes the task with setResult, while a null value completes it with
        // setError(-1, null); for example, a Supplier returning null gives errorCode -1 and no
        // message.
        coroutine.launch(exceptionHandler) { supplier.get()?.let { tcs.setResult(it) } ?: tcs.setError(-1, null) }
        return tcs.task
    }

}
