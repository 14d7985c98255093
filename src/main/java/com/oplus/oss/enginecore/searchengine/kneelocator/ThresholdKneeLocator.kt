/*
 * Picks the first point whose difference value reaches a (1 − tau) share of the curve's maximum,
 * then snaps back to a steep step.
 */
package com.oplus.oss.enginecore.searchengine.kneelocator

class ThresholdKneeLocator(
    private val tau: Double,
    private val eps: Double
) : KneeLocator {

    companion object {}

    override fun findKneeIndex(values: List<Double>): Int {
        // Unlike the percentile locator, empty or flat input gives index 0.
        if (values.isEmpty() || KneeUtils.isFlatCurve(values, eps)) return 0

        val diffCurve = KneeUtils.buildDifferenceCurve(values, true)
        val threshold = (diffCurve.maxOrNull() ?: 0.0) * (1 - tau)

        val rawIdx = diffCurve.indexOfFirst { it >= threshold }
        return KneeUtils.snapToPeak(values, rawIdx.coerceAtLeast(0), eps)
    }
}
