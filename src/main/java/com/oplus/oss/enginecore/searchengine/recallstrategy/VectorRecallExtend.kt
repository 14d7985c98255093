/*
 * Wraps one Android Pair of a field name and a float value.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import android.util.Pair

data class VectorRecallExtend(
    val field: Pair<String, Float>
)
