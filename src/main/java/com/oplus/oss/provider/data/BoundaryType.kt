/*
 * Enumerates the two kinds of end a numeric boundary can carry.
 */
package com.oplus.oss.provider.data

import androidx.annotation.Keep

@Keep
enum class BoundaryType {
    OPEN, CLOSED
}
