/*
 * Knee finders return an index; valueAtKnee reads the score there, else the last score, else 0.0.
 */
package com.oplus.oss.enginecore.searchengine.kneelocator

interface KneeLocator {

    /** 返回膝点的下标 */
    fun findKneeIndex(values: List<Double>): Int

    /** 返回膝点对应的分值 */
    fun valueAtKnee(values: List<Double>): Double =
        values.getOrNull(findKneeIndex(values)) ?: values.lastOrNull() ?: 0.0
}
