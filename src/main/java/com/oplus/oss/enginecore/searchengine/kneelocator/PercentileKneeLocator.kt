/*
 * Finds a knee by estimating a peak on the difference curve, widening it by a square-root rule and
 * a right factor, then snapping back to a steep step. Short or flat lists yield the last index,
 * which keeps the whole list.
 */
package com.oplus.oss.enginecore.searchengine.kneelocator

import kotlin.math.max
import kotlin.math.floor
import kotlin.math.sqrt

class PercentileKneeLocator(
    private val eps: Double = DEFAULT_TOLERANCE,
    private val enablePercentile: Boolean = DEFAULT_ENABLE_PERCENTILE,
    private val topKRatio: Double = DEFAULT_TOPK_RATIO,
    private val percentile: Double = DEFAULT_PERCENTILE,
    private val sqrtFactor: Double = DEFAULT_SQRT_FACTOR,
    private val rightFactor: Double = DEFAULT_RIGHT_FACTOR
) : KneeLocator {

    companion object {
        const val DEFAULT_TOLERANCE = 0.4
        const val DEFAULT_ENABLE_PERCENTILE = true
        const val DEFAULT_TOPK_RATIO = 0.03
        const val DEFAULT_PERCENTILE = 0.40
        const val DEFAULT_SQRT_FACTOR = 1.00
        const val DEFAULT_RIGHT_FACTOR = 1.50
        const val START_GUARD = 50
    }

    override fun findKneeIndex(values: List<Double>): Int {
        val n = values.size
        if (n <= 0) return 0
        // Lists shorter than START_GUARD are taken whole by returning the last index.
        if (n < START_GUARD) {
            return n - 1
        }

        val flatTolerance = computeThreshold(n)
        if (KneeUtils.isFlatCurve(values, flatTolerance)) return n - 1

        val diffCurve = KneeUtils.buildDifferenceCurve(values, true)

        // 寻找局部极值
        var localPeak = (1 until n - 1).maxByOrNull { diffCurve[it] } ?: 1
        if (enablePercentile) {
            // Replaces the plain argmax with the percentile index from the top-K window.
            localPeak = KneeUtils.computePercentileIndex(
                diffCurve, n,
                topKRatio,
                percentile
            )
        }

        var leftBound = localPeak
        if (sqrtFactor > 0.0) {
            val denominator = localPeak.coerceAtLeast(1).toDouble()
            // With n=100 and peak 4, floor(sqrt(400))=20 becomes leftBound, and rightFactor 1.5
            // then gives 30.
            val sqrtCandidate = floor(sqrtFactor * sqrt(denominator * n)).toInt()
            leftBound = max(leftBound, sqrtCandidate)
        }

        val rightBound = floor(rightFactor * leftBound).toInt()
        val knee = rightBound.coerceIn(0, n - 1)

        // The flat tolerance also sets how steep a step must be to stop the backward snap.
        return KneeUtils.snapToPeak(values, knee, flatTolerance)
    }


    // 平坦检测阈值：eps * ln(n) / n
    fun computeThreshold(i: Int): Double {
        // For n=100 and eps 0.4 this is about 0.0184, shrinking as n grows.
        val ln = kotlin.math.ln(i.toDouble())
        return eps * ln / i.toDouble()
    }
}
