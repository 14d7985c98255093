/*
 * Base for named, typed monitors: subclasses supply start and getMonitorValue, and toString
 * reports the name, the type and the current value.
 */
package com.oplus.persona.common.monitor

import java.util.concurrent.atomic.AtomicBoolean

abstract class Monitor<T>(private val monitorName: String,  private val monitorType: MonitorType) {

    private val started = AtomicBoolean(true)

    abstract fun start(value: Any? = null): Monitor<T>

    abstract fun getMonitorValue(): T

     fun getMonitorName() = monitorName

    /**
     * Calls getMonitorValue, so a subclass that computes its value on read does that work each
     * time the monitor is printed.
     */
    override fun toString(): String {
        return "monitorName = $monitorName, monitorType=$monitorType, monitorValue = ${getMonitorValue()}"
    }
}
