/*
 * Tracks whether pushes of one extracted text get clicked, and freezes the text after too many
 * ignored pushes. A click updates the counters at once. A push without a click starts a delayed
 * job that counts it as invalid unless a later call for the same key cancels it first. Pending
 * jobs sit in a companion map shared by all instances, whose lock also guards the counter updates,
 * and both paths save the result through DatabaseManager.updateClickAttribute.
 */
package com.oplus.oss.enginecore.searchengine.query.item

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class ExtractTextClickAttribute(
    val resId: Int,
    val extractText: String,
    val textType: Int,
    var frozen: Int,
    var pushCount: Int,
    var validPush: Int,
    var invalidPush: Int,
    var lastPushEvent: Int?,
    var lastPushTime: Long?
) {
    companion object {
        private const val TAG = "ExtractTextClickAttribute"

        private const val OUT_DATE_INTERVAL = 5000L

        private val scope = CoroutineScope(Dispatchers.Default)

        /**
         * Pending timeout jobs keyed "resId-extractText"; instances that share a key replace or
         * cancel each other's jobs.
         */
        private val clickTimeOutJob = mutableMapOf<String, Job>()
    }

    fun handleClick(receiveClick: Boolean, reportTime: Long) {
        val key = "${this.resId}-$extractText"

        lastPushTime = reportTime

        if (receiveClick) {
            try {
                synchronized(clickTimeOutJob) {
                    // Cancelling the pending timeout keeps a clicked push from also being counted
                    // as invalid.
                    clickTimeOutJob[key]?.cancel()
                    clickTimeOutJob.remove(key)

                    // Counters saturate at 100; a click also clears the invalid streak and lifts
                    // any freeze.
                    this.pushCount = (this.pushCount + 1).coerceAtMost(100)
                    if (this.isFrozen()) {
                        this.setFrozen(false)
                    }

                    this.invalidPush = 0
                    this.validPush = (this.validPush + 1).coerceAtLeast(0).coerceAtMost(100)
                    lastPushEvent = 1
                }

                DatabaseManager.getInstance().updateClickAttribute(this.resId, this)
            } catch (e: CancellationException) {
                DmpLog.debug(TAG, "user cancel clickWork $e")
            } catch (e: Exception) {
                DmpLog.error(TAG, "handleClick job CLICK_YES error, ${e.message}")
            }
        } else {
            synchronized(clickTimeOutJob) {
                // Replacing an earlier pending job restarts the wait, so only the latest push for
                // this key can be counted as invalid.
                clickTimeOutJob[key]?.cancel()
                lastPushEvent = 0

                // without a click within the interval, the push counts as invalid
                clickTimeOutJob[key] = scope.launch {
                    try {
                        delay(OUT_DATE_INTERVAL)
                        synchronized(clickTimeOutJob) {
                            // Throws CancellationException if a click cancelled the job after the
                            // delay ended but before this lock was taken, so nothing is counted.
                            ensureActive()
                            this@ExtractTextClickAttribute.pushCount++
                            this@ExtractTextClickAttribute.pushCount = this@ExtractTextClickAttribute.pushCount.coerceAtMost(100)

                            this@ExtractTextClickAttribute.invalidPush++
                            if (this@ExtractTextClickAttribute.invalidPush >=
                                RUSManager.getInstance().getRUSConfig().aiSearchConfig.recommendQueryConfig.frozenThreshold) {
                                this@ExtractTextClickAttribute.setFrozen(true)
                                this@ExtractTextClickAttribute.invalidPush = 0
                            }
                            clickTimeOutJob.remove(key)
                        }

                        DatabaseManager.getInstance().updateClickAttribute(this@ExtractTextClickAttribute.resId,
                            this@ExtractTextClickAttribute)
                    } catch (e: CancellationException) {
                        DmpLog.debug(TAG, "user cancel clickWork $e")
                    } catch (e: Exception) {
                        DmpLog.error(TAG, "handleClick job CLICK_NO error, ${e.message}")
                    } finally {
                        synchronized(clickTimeOutJob) {
                            // Removes the entry only if it still holds this job, so a newer job
                            // stored under the same key by a later push is kept.
                            if (clickTimeOutJob[key] === coroutineContext[Job]) {
                                clickTimeOutJob.remove(key)
                            }
                        }
                    }
                }
            }
        }
    }

    fun isFrozen() = this.frozen == 1

    fun setFrozen(freeze: Boolean) {
        this.frozen = if (freeze) 1 else 0
    }
}
