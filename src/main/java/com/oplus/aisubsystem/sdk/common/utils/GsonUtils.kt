/*
 * Serializes any value to JSON with a new Gson per call. It returns null for a null receiver, and
 * also returns null after logging a serialization failure.
 */
@file:JvmName("GsonUtils")

package com.oplus.aisubsystem.sdk.common.utils

import com.google.gson.Gson

private const val TAG = "GsonUtils"

fun Any?.toJson(): String? {
    if (this == null) {
        return null
    }
    val runCatching = runCatching {
        Gson().toJson(this)
    }
    runCatching.exceptionOrNull()?.let {
        SDKLog.error(TAG, "toJson exception: $it")
    }
    return runCatching.getOrNull()
}
