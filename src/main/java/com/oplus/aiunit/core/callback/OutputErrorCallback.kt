/*
 * Single-method callback that reports an error code together with its output slot, which may be
 * null.
 */
package com.oplus.aiunit.core.callback

import com.oplus.aiunit.core.base.OutputSlot

fun interface OutputErrorCallback<O : OutputSlot> {
    fun onError(outputSlot: O?, errorCode: Int)
}
