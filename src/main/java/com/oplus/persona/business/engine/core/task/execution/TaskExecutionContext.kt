/*
 * Bundles the app context, task id, start time and coroutine context that an update task's
 * executor receives.
 */
package com.oplus.persona.business.engine.core.task.execution

import android.content.Context
import kotlin.coroutines.CoroutineContext

data class TaskExecutionContext(
    val appContext: Context,
    val taskId: String,
    val time: Long,
    val dispatcher: CoroutineContext
)
