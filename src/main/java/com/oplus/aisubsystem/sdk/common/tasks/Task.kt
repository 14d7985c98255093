package com.oplus.aisubsystem.sdk.common.tasks

/**
 * A task: setError and setResult each mark it finished; listeners and the getters read the
 * outcome.
 */
abstract class Task<TResult> {
    abstract fun setError(errorCode: Int, errorMessage: String?)

    abstract fun setResult(result: TResult)

    /**
     * The listener is called on each completion; on a task already finished it is called at once.
     */
    abstract fun addListener(listener: TaskListener<TResult>)

    abstract fun getResult(): TResult?

    abstract fun getErrorCode(): Int

    abstract fun getErrorMessage(): String?

    abstract fun getException(): Exception?
}
