/*
 * Mutable interval flags that TriggerState combines with its data flags.
 */
package com.oplus.persona.business.engine.portrait.data.trigger

data class TimeConditionState(
        // 距离上次触发时间超过最短触发间隔
        var isExceedMinInterval: Boolean = false,

        // 距离上次触发时间超过最大触发间隔
        var isExceedMaxInterval: Boolean = false
)
