/*
 * Holds one task outcome (a result, an error code and message, or an exception) behind a
 * ReentrantLock. Each setter marks the task completed, stores its value and calls every registered
 * listener while still holding the lock. addListener calls a new listener at once if completion
 * already happened. The getters read the @Volatile fields without locking and see whichever
 * setters have run so far.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import com.oplus.aisubsystem.sdk.common.tasks.Task
import com.oplus.aisubsystem.sdk.common.tasks.TaskListener
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class DefaultTask<TResult> : Task<TResult>() {
    private val lock = ReentrantLock()

    @Volatile
    private var completed = false
    /**
     * Guarded by lock. Listeners are never removed, so each one is called again on every later
     * setter call.
     */
    private val listeners: MutableList<TaskListener<TResult>> = ArrayList()

    @Volatile
    private var result: TResult? = null
    /**
     * A second setter call overwrites only its own field: after setError then setResult, both
     * errorCode and result are set and listeners run twice.
     */
    override fun setResult(result: TResult) {
        lock.withLock {
            completed = true
            this.result = result
            notifyListeners()
        }
    }

    /**
     * -1 is both the value before any error and the code CompletableFutureTasks uses for a null
     * result, so this value alone does not show whether the task finished.
     */
    @Volatile
    private var errorCode = -1
    @Volatile
    private var errorMessage: String? = null

    @Volatile
    private var exception: Exception? = null
    override fun setError(errorCode: Int, errorMessage: String?) {
        lock.withLock {
            completed = true
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            notifyListeners()
        }
    }

    fun setException(exception: Exception) {
        lock.withLock {
            completed = true
            this.exception = exception
            notifyListeners()
        }
    }

    override fun addListener(listener: TaskListener<TResult>) {
        lock.withLock {
            listeners.add(listener)
            if (completed) listener.onComplete(this)
        }
    }

    override fun getResult() = result

    override fun getErrorCode() = errorCode

    override fun getErrorMessage() = errorMessage

    override fun getException() = exception

    /**
     * Listeners run on the calling thread with lock held, so other threads calling a setter or
     * addListener wait until every listener returns. Locking again from inside a setter works
     * because the lock is reentrant.
     */
    fun notifyListeners() {
        lock.withLock {
            listeners.forEach { it.onComplete(this) }
        }
    }
}
