/*
 * Supplies the task to run for a job id, or null if none.
 */
package com.oplus.persona.ability.dispatcher.job.data

fun interface JobTaskProvider{
    fun get(jobId: Int): (() -> Unit)?
}
