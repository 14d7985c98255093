/*
 * Keeps a process-wide map of monitors keyed by monitor name, plus a counter that gives each
 * monitor a distinct numeric suffix. getOrCreate returns the monitor stored under a name, or
 * builds and registers a new one through MonitorBuilder.
 */
package com.oplus.persona.common.monitor

import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object MonitorRegistry {

    private var idCounter = AtomicLong(0L)

    private val monitors = ConcurrentHashMap<String?, Monitor<*>>()

    /**
     * A later monitor with the same name replaces the earlier one in the map.
     */
    fun register(monitor: Monitor<*>): Monitor<*> {
        monitors[monitor.getMonitorName()] = monitor
        return monitor
    }

    fun nextId(): Long {
        // The first ID is 1, since the counter begins at 0 and is incremented before it is read.
        return idCounter.incrementAndGet()
    }

    val instance: MonitorRegistry get() = this

    fun getOrCreate(type: MonitorType, name: String?): Monitor<*>? {
        return if (monitors[name] == null) {
            MonitorBuilder.build(type, name)
        } else {
            monitors[name]
        }
    }


    object MonitorBuilder {

        private const val TAG: String = "MonitorBuilder"

        /**
         * Only TIME_MONITOR can be built; any other type is logged and raises
         * UnSupportTypeException.
         */
        fun build(type: MonitorType, name: String?): Monitor<*> {
            when (type) {
                MonitorType.TIME_MONITOR -> {
                    return MonitorRegistry.register(TimeMonitor(name))
                }

                else -> {
                    PsnLog.e(TAG, "unsupported monitor type")
                    throw CustomException.UnSupportTypeException("unsupported monitor type")
                }
            }
        }
    }


}
