package com.oplus.oss.bypasssearch

import android.database.Cursor
import com.oplus.oss.common.thread.AsyncProductTask

/**
 * Wrapper of AsyncProductTask, acts as the role of cursor.
 * @param task asynchronous task.
 * @param taskName task name.
 * @param timeout operation timeout.
 */
class AsyncSearchCursor(
    taskName: String,
    timeout: Long,
    task: () -> Cursor?
) : AsyncProductTask<Cursor?>(task, taskName, timeout)
