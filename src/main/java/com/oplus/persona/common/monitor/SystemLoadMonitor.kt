/*
 * Single monitor that, once started, registers a callback with the Osense resource event client
 * for two configured event kinds and exposes a load value as a Long. Its name takes an ID from
 * MonitorRegistry when the object is first initialized.
 */
package com.oplus.persona.common.monitor

import com.oplus.osense.OsenseResEventClient
import com.oplus.osense.eventinfo.EventConfig
import com.oplus.osense.eventinfo.OsenseConfig
import com.oplus.osense.eventinfo.OsenseEventCallback
import com.oplus.persona.common.log.PsnLog

object SystemLoadMonitor :
    Monitor<Long>(
        "SYSTEM_MONITOR-single-${MonitorRegistry.nextId()}",
        MonitorType.SYSTEM_MONITOR
    ){

    private var loadValue = 0L
    private val configSet: HashSet<OsenseConfig> = HashSet()
    private val callback = SystemLoadCallback()

    class SystemLoadCallback() : OsenseEventCallback

    override fun start(value: Any?): Monitor<Long> {
        PsnLog.i("SystemLoadMonitor", "start SystemLoadMonitor")
        // Any exception from building the config or registering the callback is logged and
        // swallowed. start always returns this, so callers cannot tell whether registration
        // succeeded.
        kotlin.runCatching {
            configSet.add(OsenseConfig(103, null))
            configSet.add(OsenseConfig(101, null))
            val eventConfig = EventConfig()
            eventConfig.setOsenseConfigSet(configSet)
            OsenseResEventClient.getInstance().registerEventCallback(callback, eventConfig);
        }.onFailure { e ->
                PsnLog.e("SystemLoadMonitor", "start SystemLoadMonitor failed: ${e.message}", e)
        }

        return this
    }

    /**
     * True while the value is still 0, which is loadValue's initial value.
     */
    fun isLoadUnset() = (loadValue == 0L)

    override fun getMonitorValue(): Long {
        return loadValue
    }

}
