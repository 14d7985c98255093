/*
 * Measures wall-clock milliseconds from start to each read of getMonitorValue. measure wraps a
 * suspend block and logs its cost to PsnLog and LogUIUtil.
 */
package com.oplus.persona.common.monitor

import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.LogUIUtil

class TimeMonitor(name: String? = "temp") :
    Monitor<Long>(
        "TIME_MONITOR-${name}-${MonitorRegistry.nextId()}",
        MonitorType.TIME_MONITOR
    ) {

    companion object

    private var startTime = 0L
    private var endTime = 0L

    override fun start(value: Any?): Monitor<Long> {
        startTime = System.currentTimeMillis()
        endTime = 0L
        return this
    }

    /**
     * When text is null, the block's toString labels the log lines. The elapsed time is read
     * twice, so the two logged costs may differ slightly.
     */
    suspend fun <T> measure(text: String?, block: suspend () -> T): T {
        val monitorText = text ?: block.toString()
        start()
        val res = block()
        PsnLog.i(getMonitorName(), "$monitorText run cost :${getMonitorValue()}ms")
        LogUIUtil.emitLogContent("$monitorText run cost :${getMonitorValue()}ms")
        return res
    }

    override fun getMonitorValue(): Long {
        // A startTime of 0 means start was never called. Otherwise a start at 1000 and a read at
        // 1250 give 250, and each read moves endTime forward.
        return if (startTime == 0L) {
            PsnLog.i(getMonitorName(), "time monitor have not started...")
            return 0L
        } else {
            endTime = System.currentTimeMillis()
            endTime - startTime
        }
    }
}
