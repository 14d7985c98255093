/*
 * Caches a persisted AI-config update timestamp and decides from it whether an update is due. -2
 * marks "nothing stored" and is never cached, so reads go back to settings until a timestamp is
 * set.
 */
package com.oplus.oss.common.ai

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings

object AiConfigStatus {

    private const val TS_KEY = "AiConfigUpdateTs"
    private var updateTimestamp: Long? = null
    private val lock = Any()

    fun getUpdateTimestamp(): Long {
        synchronized(lock) {
            if (updateTimestamp == null) {
                val ts = DmpSettings.getLong(TS_KEY, -2L)
                if (ts == -2L) {
                    return -2L
                }
                updateTimestamp = ts
            }
            return updateTimestamp!!
        }
    }

    fun needsUpdate(): Boolean {
        val ts = getUpdateTimestamp()
        DmpLog.info("AIConfigStatus","ts: $ts, hasNoStatus${hasNoStatus()}")
        // True when nothing is stored, the value is -1, or more than 86,400,000 ms (24 hours) have
        // passed; for example, a timestamp 25 hours old returns true.
        return hasNoStatus() || ts == -1L || (System.currentTimeMillis() - ts > 24 * 60 * 60 * 1000)
    }

    fun hasNoStatus(): Boolean {
        return getUpdateTimestamp() == -2L
    }

    fun setUpdateTimestamp(timestamp: Long) {
        synchronized(lock) {
            updateTimestamp = timestamp
            DmpSettings.setLong(TS_KEY, timestamp)
        }
    }
}
