/*
 * Producer side of a task: the DefaultTask is created lazily on first use of task or any setter,
 * and each setter forwards to it so listeners of task see the outcome. lazy's default mode is
 * synchronized, so concurrent first callers share one instance.
 */
package com.oplus.aisubsystem.sdk.common.tasks

import com.oplus.aisubsystem.sdk.common.tasks.impl.DefaultTask

class TaskCompletionSource<TResult> {
    private val taskLazy: Lazy<DefaultTask<TResult>> = lazy { DefaultTask() }

    private val impl: DefaultTask<TResult>
        get() = taskLazy.value

    val task: Task<TResult>
        get() = impl

    fun setError(errorCode: Int, errorMessage: String?) {
        impl.setError(errorCode, errorMessage)
    }

    fun setException(exception: Exception) {
        impl.setException(exception)
    }

    fun setResult(result: TResult) {
        impl.setResult(result)
    }
}
