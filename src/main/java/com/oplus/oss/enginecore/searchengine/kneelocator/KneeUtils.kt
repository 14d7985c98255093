/*
 * Shared steps for knee detection on a falling score list: locators test flatness first, then
 * build a difference curve from min-max scaled values, pick an index on it, and finally snap that
 * index back to a steep step.
 */
package com.oplus.oss.enginecore.searchengine.kneelocator

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** 公共工具：差分曲线、平坦检测、归一化、峰值回退等 */
object KneeUtils {

    /** 检测曲线是否“几乎平坦” */
    @JvmStatic
    fun isFlatCurve(values: List<Double>, threshold: Double): Boolean {
        val total = values.first() - values.last()
        // Equal first and last values count as flat, which also covers a one-element list; the
        // list must not be empty.
        if (total == 0.0) return true
        val maxDiff = (0 until values.lastIndex).maxOf { values[it] - values[it + 1] }
        return maxDiff / total < threshold
    }

    /** 可选归一化后生成差分曲线：1 − i/(n−1) − value，负值截为 0 */
    @JvmStatic
    fun buildDifferenceCurve(src: List<Double>, normalize: Boolean): List<Double> {
        val list = if (normalize) normalize(src) else src
        val n = list.size
        if (n <= 1) return List(n) { 0.0 }

        val denominator = (n - 1).toDouble()
        // Each value is the gap below the line from (0,1) to (n-1,0); normalized [1, 0.2, 0] gives
        // [0, 0.3, 0].
        return List(n) { i -> (1 - i / denominator - list[i]).coerceAtLeast(0.0) }
    }

    /** Min-Max 归一化 */
    @JvmStatic
    fun normalize(src: List<Double>): List<Double> {
        val min = src.minOrNull() ?: 0.0
        val max = src.maxOrNull() ?: 0.0
        // Empty or constant lists come back unchanged.
        if (max == min) return src
        val range = max - min
        return src.map { (it - min) / range }
    }

    /** 在差分曲线上找 Top-K 窗口并返回分位索引 */
    @JvmStatic
    fun computePercentileIndex(
        dist: List<Double>,
        n: Int,
        topKRatio: Double,
        percentile: Double
    ): Int {
        val maxIdx = n - 2
        if (maxIdx <= 0) return 0
        val baseK = max(3, ceil(n * topKRatio.coerceIn(0.0, 1.0)).toInt())
        val k = min(baseK, maxIdx)
        // Only interior indices compete. With n=50 and ratio 0.03, k is max(3, 2)=3, and
        // percentile 0.4 picks offset floor(0.8)=0, the leftmost of the top three.
        val sortedIdx = (1 until n - 1).sortedByDescending { dist[it] }
        val windowIndices = sortedIdx.take(k).sorted()
        if (windowIndices.isEmpty()) return 0
        val offset = floor(percentile.coerceIn(0.0, 1.0) * (windowIndices.size - 1)).toInt()
        return windowIndices[offset]
    }

    /** 从 start 向前回退，直到相邻落差不小于 tolerance × 总落差 */
    @JvmStatic
    fun snapToPeak(values: List<Double>, start: Int, tolerance: Double): Int {
        val total = values.first() - values.last()
        if (total == 0.0) return start
        var idx = start
        // Walks left while the step into idx is below tolerance times the total drop, stopping at
        // index 0 at worst.
        while (idx > 0 && (values[idx - 1] - values[idx]) < tolerance * total) idx--
        return idx
    }
}
