/*
 * Holds an optional left and right NumericBoundary; either side may be null.
 */
package com.oplus.oss.provider.data

import androidx.annotation.Keep

@Keep
data class NumericConstraint(val leftBoundary: NumericBoundary?, val rightBoundary: NumericBoundary?)
