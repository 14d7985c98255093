/*
 * Checks and rate-limits real-time impression queries, then schedules a pull update for the
 * caller's account. handleRealTimeQuery runs its checks in a fixed order: requestId present,
 * query.queryRealTime true, persona enabled, then the rate limit. It returns silently at the first
 * check that fails. callRecords keeps, per requestId, the timestamps of accepted calls, and only
 * an accepted call reaches updateScheduler.execute.
 */
package com.oplus.persona.business.engine.impress.processor.pretreat

import android.content.Context
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.task.manager.UpdateEngineTaskManager
import com.oplus.persona.business.engine.impress.data.behavior.ImpressAccessAggregate
import com.oplus.persona.business.engine.impress.data.behavior.UpdateBehavior
import com.oplus.persona.business.engine.impress.data.model.AIImpressData
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.CopyOnWriteArrayList

class RealTimeQueryHandler(private val updateScheduler: UpdateEngineTaskManager<ImpressAccessAggregate, AIImpressData>) {
    companion object {
        private const val TAG = "ai.engine.business.impress.RealTimeQueryHandler"

        /**
         * At most this many accepted calls per requestId inside WINDOW_SIZE; the next call inside
         * the window is refused.
         */
        private const val MAX_CALL_COUNT = 3

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, a rolling 24-hour window.
         */
        private const val WINDOW_SIZE = 24 * 60 * 60 * 1000L
    }

    /**
     * One CallRecord per requestId, created when that id reaches the rate check with no live record.
     */
    private val callRecords = mutableMapOf<String, CallRecord>()

    /**
     * Returns EngineConfigManager.isPersonaEnabled(), and false if that check throws anything.
     */
    fun checkPermission(context: Context): Boolean {
        return try {
            val hasPermission = EngineConfigManager.isPersonaEnabled()
            PsnLog.debugLazy(TAG) { "hasPermission: $hasPermission" }
            hasPermission
        } catch (e: Throwable) {
            PsnLog.errorWithThrowable(TAG, "checkPermission error", e)
            false
        }
    }

    suspend fun handleRealTimeQuery(accessAggregate: ImpressAccessAggregate) {
        val requestId = accessAggregate.requestId
        if (requestId == null) {
            PsnLog.debugLazy(TAG) { "handleRealTimeQuery: requestId is null" }
            return
        }

        val needQuery = accessAggregate.query?.queryRealTime ?: false
        if (!needQuery) {
            PsnLog.debug(TAG, "handleRealTimeQuery: queryRealTime is false, return")
            return
        }

        val hasPermission = checkPermission(AppContextHolder.appContext)
        if (!hasPermission) {
            PsnLog.warn(TAG, "handleRealTimeQuery: permission denied")
            return
        }

        PsnLog.debugLazy(TAG) { "handleRealTimeQuery: requestId is $requestId" }
        val currentTime = System.currentTimeMillis()
        if (isRateLimited(requestId, currentTime)) {
            PsnLog.warn(TAG, "Call limit reached for $requestId")
            return
        }

        // Builds a new aggregate rather than passing the input on. Only accessTime, userAccount, a
        // PULL update with no data and shouldUpdateSnapshot are set, so every other field takes
        // its constructor default.
        val realTimeAccessAggregate = ImpressAccessAggregate(
            accessTime = currentTime,
            userAccount = accessAggregate.userAccount,
            update = UpdateBehavior(
                updateData = null,
                // PULL
                updateMode = 0,
            ),
            shouldUpdateSnapshot = accessAggregate.shouldUpdateSnapshot,
        )
        this.updateScheduler.execute(realTimeAccessAggregate)
    }


    /**
     * Returns true when requestId already has MAX_CALL_COUNT unexpired calls. Otherwise it records
     * currentTime and returns false, so refused calls never extend the window.
     */
    private fun isRateLimited(requestId: String, currentTime: Long): Boolean {
        // Drop records whose calls have all left the window
        callRecords.values.removeAll { it.removeExpired(currentTime); it.callTimestamps.isEmpty() }
        // The sweep above removes records whose calls have all expired, so such an id starts again
        // here with a new empty record.
        val record = callRecords.getOrPut(requestId) { CallRecord() }

        // Clean up expired records
        record.removeExpired(currentTime)

        // Example: calls at 0 h, 1 h and 2 h are accepted. A call at 3 h sees three timestamps and
        // is refused, while a call at 24 h plus 1 ms finds the 0 h call expired and is accepted.
        if (record.callTimestamps.size >= MAX_CALL_COUNT) {
            return true
        }

        PsnLog.debug(TAG, "record.callTimestamps.add")
        record.callTimestamps.add(currentTime)
        return false
    }


    private class CallRecord {
        val callTimestamps = CopyOnWriteArrayList<Long>()

        fun removeExpired(timeStamp: Long) {
            callTimestamps.removeIf { isExpired(timeStamp, it) }
        }

        /**
         * A call counts as expired only when it is strictly older than WINDOW_SIZE, so a call
         * exactly 24 hours old still counts.
         */
        private fun isExpired(timeStamp: Long, timestamp: Long): Boolean {
            return timeStamp - timestamp > WINDOW_SIZE
        }
    }
}
