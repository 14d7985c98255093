/*
 * Runs a supplied function once on a background coroutine and lets callers block for its value
 * with a capped timeout. start() launches the task at most once and keeps its Deferred, and the
 * coroutine also copies the task's value into result. getResult() returns that cached value
 * without waiting once the task has finished or been cancelled; otherwise it waits with a bounded
 * timeout. cancel() stops the whole scope, so a task cannot be restarted after it.
 */
package com.oplus.oss.common.thread

import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DmpLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 *@Description:  异步任务
 */
abstract class AsyncProductTask<T>(private val task: () -> T, private val taskName: String,
                                   private val timeout : Long) {

    companion object {
        private const val TAG = "AsyncProductTask"
    }

    /**
     * Null until start() runs, so a getResult() call before start returns null right away instead
     * of waiting.
     */
    @Volatile
    private var deferred: Deferred<T>? = null

    /**
     * Set only when the task returns normally, so after an exception or a cancellation it stays
     * null.
     */
    @Volatile
    private var result: T? = null

    /**
     * Has its own Job, so cancel() stops only this task's coroutine and not its caller's.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    private val started = AtomicBoolean(false) // 标记任务是否启动


    /**
     * 取消任务
     */
    fun cancel() {
        try {
            scope.cancel()
            deferred?.cancel()
        } catch (ex: Throwable) {
            DmpLog.report(TAG, "cancel $TAG$taskName")
        }
    }

    /**
     * 阻塞获取结果
     */
    fun getResult(): T? {
        // A finished or cancelled task returns the cached value without blocking the caller.
        if (deferred?.isCancelled == true || isCompleted()) {
            return result
        }
        return runBlocking {
            try {
                // 如果时间设置太长，这里加保护，最长设置为10秒
                val exeTimeout = if (timeout < 10000 && timeout > 0) {
                    timeout
                } else 10000L
                // The configured timeout is used only between 1 and 9999 ms: 3000 stays 3000,
                // while 0, -5 or 15000 become 10000.
                withTimeout(exeTimeout) {
                    deferred?.await()
                }
            } catch (e: Throwable) {
                // Any Throwable lands here, including a timeout, an exception from the task or a
                // cancellation, and each gives null and is logged as a timeout.
                val info = "AsyncProductTask timeout: $taskName,$timeout"
                AIAskEvent.traceAsyncProductTaskTimeout(info)
                DmpLog.report(TAG,info)
                null
            }
        }
    }

    /**
     * 检查任务是否结束
     */
    fun isCompleted() = deferred?.isCompleted ?: false

    fun start() {
        // Only the first call flips the flag and creates the deferred, and later calls do nothing.
        if (started.compareAndSet(false, true)) {
            deferred = scope.async {
                DmpLog.debug(TAG,"start $TAG start $timeout")
                val result = task()
                DmpLog.debug(TAG,"start $TAG end")
                result.also { this@AsyncProductTask.result = it }
            }
        }
    }
}
