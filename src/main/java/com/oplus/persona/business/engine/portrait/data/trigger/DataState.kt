/*
 * Mutable pair of DMP data flags read by TriggerState's readiness checks.
 */
package com.oplus.persona.business.engine.portrait.data.trigger

data class DataState (
        // Dmp 是否有新增数据
        var hasNewData: Boolean = false,

        // 新数据是否超过阈值
        var isExceedThreshold: Boolean = false
)
