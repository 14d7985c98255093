/*
 * Decides whether an account clean may run by comparing a millisecond timestamp read from MMKV
 * with the current clock and with an interval that depends on the debug environment.
 */
package com.oplus.persona.business.clean.ipcclient

import com.oplus.persona.business.clean.data.repository.MmkvRepository
import com.oplus.persona.common.log.LogSwitch
import com.oplus.persona.common.log.PsnLog

class CleanAccountCondition {

    companion object {
        private const val TAG = "CleanAccountCondition"
    }

    fun isSatisfied(): Boolean {
        PsnLog.instance.info(TAG, "evaluate")
        val time =
            MmkvRepository.get(
                "persona_business",
                "query_account_status_time",
                0L,
            )
        val currentTime = System.currentTimeMillis()
        PsnLog.instance.info(TAG, "time:${time} currentTime:${currentTime}")
        // A stored 0, which is also the default when the key is unset, passes at once. Otherwise,
        // with a stored 1,000 and a current time of 300,001, the gap is 299,001, which fails the
        // five-minute 300,000 interval.
        return time == 0L || (currentTime - time) >= getCleanIntervalMillis()
    }

    fun getCleanIntervalMillis(): Long {
        val logSwitch = LogSwitch.instance
        // Environments 1 and 2 use five minutes, all others seven days.
        return if (logSwitch.debugEnv != 1 && logSwitch.debugEnv != 2) {
            // Evaluates to 604,800,000 ms. The short branch gives 300,000 ms.
            7 * 24 * 60 * 60 * 1000L
        } else {
            5 * 60 * 1000L
        }
    }
}
