/*
 * Shared scoring statistics: per-term posting lengths and IDF, plus field and term weights. All
 * arrays must be allocated before use.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import kotlin.math.ln

abstract class ScoreState {
    var totalDocs: Int = 0
    var avgLength: Int = 0
    var positions: IntArray? = null
    var idfs: DoubleArray? = null
    var fieldWeights: DoubleArray? = null
    var termWeights: DoubleArray? = null

    fun getFieldWeight(fieldId: Short): Double = fieldWeights!![fieldId.toInt()]
    fun getIdf(termId: Int): Double = idfs!![termId]

    fun computeIdf(length: Int, totalDocs: Int): Double =
        ln((totalDocs + 1).toDouble() / (length + 1)) + 1.0

    fun recordPosition(termIndex: Int, length: Int) {
        // The first nonzero length recorded for each term sticks.
        if (positions!![termIndex] == 0) {
            positions!![termIndex] = length
            idfs!![termIndex] = computeIdf(length, totalDocs)
        }
    }
}
