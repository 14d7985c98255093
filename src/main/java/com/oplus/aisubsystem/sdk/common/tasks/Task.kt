package com.oplus.aisubsystem.sdk.common.tasks

/**
 * Completion side of a task; setError and setResult each mark it finished.
 */
abstract class Task<TResult> {
    abstract fun setError(errorCode: Int, errorMessage: String?)

    abstract fun setResult(result: TResult)
}
