package com.oplus.persona.business.engine.portrait.data.trigger.resource

import androidx.annotation.Keep

// ==================== Trigger rule ====================
@Keep
data class TriggerRule(
    val sourceName: String,
    val first: Int?,
    val inc: Int?,
)
