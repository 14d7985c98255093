/*
 * Throttles static update checks: execute first claims a time slot through tryAcquireUpdateSlot,
 * then asks the caller whether an update is due and, if so, requests one with the application
 * context. The slot time lives in an AtomicLong shared across threads.
 */
package com.oplus.persona.business.engine.digcardinfo.ipc.client.logic

import android.content.Context
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.LogSwitch
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.absoluteValue
import kotlinx.coroutines.CoroutineScope

/**
 * 静态更新用例
 */
internal class CardMiningStaticUpdateUseCase(
    private val asyncScope: CoroutineScope
) {
    private companion object {
        private const val TAG = "ai.engine.business.CardMiningStaticUpdateUseCase"
    }

    /** 最后一次更新时间：时间戳，保证多线程下原子性 */
    private val lastUpdateTime = AtomicLong(0)

    /** 检查是否达到更新间隔 - 检查是否更新间隔是否超过最小限制  */
    private fun tryAcquireUpdateSlot(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Read once, so the compareAndSet below succeeds only if no other caller claimed a slot
        // since this read.
        val expectedUpdateTime = lastUpdateTime.get()
        // 静态更新频率最短限制（毫秒） - debug模式：5分钟 release模式：10分钟
        val minCheckInterval = if (LogSwitch.isDebugEnabled()) 300_000L else 600_000L
        // 返回匹配结果并更新时间
        return if ((currentTime - expectedUpdateTime).absoluteValue >= minCheckInterval) {
            // With debug off and the last slot at 1,000,000 ms, a call at 1,500,000 is refused and
            // one at 1,600,000 passes. Of two racing callers, only one wins here. The start value
            // 0 lets the first call through.
            lastUpdateTime.compareAndSet(expectedUpdateTime, currentTime)
        } else {
            false
        }
    }

    /**
     * 走静态更新流程
     */
    fun execute(
        isTimeToUpdate: (delay: Long) -> Boolean,
        reviewPendingTask: (CoroutineScope, (Context) -> Boolean) -> Boolean,
        requestUpdate: (Context) -> Boolean
    ) {
        PsnLog.debug(TAG, "execute CardMiningStaticUpdate case")
        // A claimed slot is used up even when isTimeToUpdate then says no, so the next check waits
        // a full interval.
        if (!tryAcquireUpdateSlot()) {
            PsnLog.warn(TAG, "execute::no need to check frequently")
            return
        }
        if (isTimeToUpdate(3_600_000L)) {
            PsnLog.debug(TAG, "execute::is time to update")
            requestUpdate(AppContextHolder.appContext)
        } else {
            PsnLog.debug(TAG, "time not to update")
        }
    }

}
