package com.oplus.persona.ability.dispatcher.job.data

/** A job for PersonaJobService: jobId is also the JOB_ID extra its task is found by. */
data class JobParams(
    val jobId: Int,
    val minLatencyMillis: Long = 0L,
    val requiresCharging: Boolean = false
)
