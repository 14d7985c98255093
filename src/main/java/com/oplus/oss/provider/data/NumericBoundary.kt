/*
 * Pairs a Long target value with the BoundaryType for that end.
 */
package com.oplus.oss.provider.data

import androidx.annotation.Keep

@Keep
data class NumericBoundary(val target: Long, val boundary: BoundaryType)
