/*
 * Converts dp to pixels and reads dimension and string-array resources, logging lookup failures
 * instead of throwing.
 */
package com.oplus.persona.common.ext

import android.content.Context
import android.util.TypedValue
import com.oplus.persona.common.log.PsnLog

fun Context.dpToPx(dp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        resources.displayMetrics
    )
}

fun Context.getDimensionSafe(resId: Int): Int? = runCatching {
    // The pixel dimension is truncated toward zero, e.g. 12.7 becomes 12; a failed lookup yields
    // null.
    this.resources.getDimension(resId).toInt()
}.onFailure {
    PsnLog.errorWithThrowable(TAG_RESOURCE_EXT, "getDimension failure: ", it)
}.getOrNull()

fun Context?.getStringArraySafe(resId: Int): Array<String> {
    val stringArray = runCatching {
        this?.resources?.getStringArray(resId)
    }.onFailure {
        PsnLog.errorWithThrowable(TAG_RESOURCE_EXT, "getStringArraySafe: ", it)
    }.getOrNull()
    // A null context and a failed lookup both give an empty array.
    return stringArray ?: arrayOf()
}

private const val TAG_RESOURCE_EXT = "ResourceExt"
