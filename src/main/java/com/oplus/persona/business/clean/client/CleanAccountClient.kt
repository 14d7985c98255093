/*
 * Runs account cleanup in the background: execute launches a coroutine on the single-thread
 * dispatcher and returns an empty Bundle at once. The coroutine asks AccountAbility for the status
 * of the given account ids, suspending until the callback resumes it, and keeps the ids reported
 * as DELETED. Every registered CleanTask then cleans those ids in ascending priority order, and
 * the query time is stored. An AtomicBoolean drops a run that starts while another is still in
 * progress.
 */
package com.oplus.persona.business.clean.client

import android.os.Bundle
import com.oplus.persona.ability.account.AccountAbility
import com.oplus.persona.ability.account.AccountStatusCallback as QueryAccountStatusCallback
import com.oplus.persona.ability.account.data.QueryAccountStatusResponse
import com.oplus.persona.ability.dispatcher.scheduler.SingleThreadDispatcherProvider
import com.oplus.persona.business.clean.data.repository.MmkvRepository
import com.oplus.persona.business.clean.task.CleanTask
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CleanAccountClient {
    companion object {
        private const val TAG = "CleanAccountClient"

        private fun createAccountAbility() = AccountAbility()
    }

    /**
     * Set by compareAndSet when a run starts and cleared on each exit path of the runCatching
     * block, including failure and cancellation.
     */
    private val isRunning: AtomicBoolean = AtomicBoolean(false)

    private val accountAbilityLazy = lazy { createAccountAbility() }

    fun getAccountAbility() = accountAbilityLazy.value

    fun execute(extras: Bundle?): Bundle {
        PsnLog.info(TAG, "cleanAccount")
        // A fresh scope per call; the returned Bundle carries no outcome, so callers cannot learn
        // whether cleanup ran.
        CoroutineScope(
            SingleThreadDispatcherProvider.getInstance().getCoroutineContext()
        ).launch {
            // A call arriving during a run returns without touching the flag, so its ids are
            // dropped rather than queued.
            if (!isRunning.compareAndSet(false, true)) {
                PsnLog.error(TAG, "cleanAccount error: cleanAccount is running")
                return@launch
            }
            runCatching {
                val userIds = extras?.getStringArrayList("accountIds")
                    ?: ArrayList<String>()
                when {
                    // With null extras userIds is empty, but this branch only logs and falls
                    // through to the end; no query and no saved time.
                    extras == null -> {
                        PsnLog.info(TAG, "extras is null")
                    }
                    userIds.isEmpty() -> {
                        PsnLog.info(TAG, "userIds is empty")
                        isRunning.set(false)
                        return@launch
                    }
                    else -> {
                        PsnLog.info(TAG, "userIds size:${userIds.size}")
                        // An onError resumes with an exception, which onFailure catches, so the
                        // query time is not saved.
                        val deletedUserIds = queryDeletedAccountIds(userIds)
                        if (deletedUserIds.isEmpty()) {
                            PsnLog.info(TAG, "cleanAccount deletedUserIds is empty")
                            // Saved here too, so a query that finds no deleted accounts still
                            // records its time.
                            saveQueryTime()
                            isRunning.set(false)
                            return@launch
                        }
                        PsnLog.info(TAG, "deletedUserIds size:${deletedUserIds.size}")
                        // 取出所有已注册的清理任务，按优先级依次执行
                        Injector.lazyInstances
                            .filter { (key, _) -> key.first == CleanTask::class }
                            .map {
                                // Keys are pairs whose first element is the registered class. Only
                                // entries registered under CleanTask are taken.
                                it.value.value as CleanTask
                            }.sortedWith(PriorityComparator())
                            .forEach { task ->
                                PsnLog.info(TAG, "${task.name} cleanAccount start")
                                // A task that throws stops the remaining tasks and skips
                                // saveQueryTime through onFailure.
                                task.clean(deletedUserIds)
                            }
                        saveQueryTime()
                    }
                }
                PsnLog.info(TAG, "cleanAccount end")
                isRunning.set(false)
            }.onFailure { e ->
                PsnLog.error(TAG, "cleanAccount error: ${e.message}")
                isRunning.set(false)
            }
        }
        return Bundle()
    }

    private class PriorityComparator : Comparator<CleanTask> {
        override fun compare(o1: CleanTask, o2: CleanTask): Int {
            // Ascending order, so lower priority values run first; priorities 2, 0, 1 run as 0, 1,
            // 2.
            return compareValues(o1.priority, o2.priority)
        }
    }

    /**
     * 用户账号状态查询，返回已注销的账号
     */
    suspend fun queryDeletedAccountIds(userIds: List<String>): List<String> =
        suspendCoroutine { continuation ->
            val callBack = AccountStatusCallback(continuation)
            getAccountAbility().queryAccountStatus(
                userIds,
                callBack
            )
        }

    private class AccountStatusCallback(
        private val continuation: Continuation<List<String>>,
    ) : QueryAccountStatusCallback {

        override fun onSuccess(response: QueryAccountStatusResponse?) {
            // A null response or null accountStatus gives an empty list; only values exactly equal
            // to DELETED are kept, so {a=DELETED, b=ACTIVE} yields [a].
            val userIds = if (response != null) {
                val ids = ArrayList<String>()
                response.accountStatus?.forEach { (key, value) ->
                    if (value == "DELETED") {
                        ids.add(key)
                    }
                }
                ids
            } else {
                ArrayList()
            }
            continuation.resume(userIds)
        }

        override fun onError(errCode: Int, errMsg: String?) {
            // Turns the error into an exception so the suspended caller fails instead of waiting
            // forever.
            continuation.resumeWithException(Exception("queryAccountStatus error errCode: $errCode, errMsg: $errMsg"))
        }
    }

    /**
     * Stores wall-clock milliseconds under query_account_status_time in persona_business; reached
     * only after a successful status query.
     */
    private fun saveQueryTime() {
        val currentTime = System.currentTimeMillis()
        PsnLog.info(TAG, "currentTime: $currentTime")
        MmkvRepository.put(
            "persona_business",
            "query_account_status_time",
            currentTime
        )
    }
}
