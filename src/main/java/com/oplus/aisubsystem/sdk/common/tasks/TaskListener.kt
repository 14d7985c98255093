/*
 * Callback that a Task invokes with itself when an outcome is set.
 */
package com.oplus.aisubsystem.sdk.common.tasks

interface TaskListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
